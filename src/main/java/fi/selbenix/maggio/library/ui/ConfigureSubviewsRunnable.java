/*
 * Holds one Controller method call together with its arguments, so the call can be handed over as
 * a Runnable and made later on whichever thread runs it.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;

/**
 * Runnable that defers SettingsPageFragment.Controller subview configuration; all seven captured
 * values are passed through unchanged and in order.
 */
public final /* synthetic */ class ConfigureSubviewsRunnable implements Runnable {
    /**
     * target is the instance whose method runs; controller is only passed to that method as an
     * ordinary argument.
     */
    public final /* synthetic */ SettingsPageFragment.Controller target;
    public final /* synthetic */ Context context;
    public final /* synthetic */ View view;
    public final /* synthetic */ LocaleContext localeContext;
    public final /* synthetic */ SettingsPageFragment.Controller controller;
    public final /* synthetic */ UserProfile userProfile;
    public final /* synthetic */ SettingsPageInteractor settingsPageInteractor;

    /**
     * Nothing is checked here; a null target fails only when run is called.
     */
    public /* synthetic */ ConfigureSubviewsRunnable(SettingsPageFragment.Controller target, Context context, View view, LocaleContext localeContext, SettingsPageFragment.Controller controller, UserProfile userProfile, SettingsPageInteractor settingsPageInteractor) {
        this.target = target;
        this.context = context;
        this.view = view;
        this.localeContext = localeContext;
        this.controller = controller;
        this.userProfile = userProfile;
        this.settingsPageInteractor = settingsPageInteractor;
    }

    /**
     * The fields are final and set once, so every run repeats the same call with the same values.
     */
    public final void run() {
        this.target._lambda$configureSubviews$3$SettingsPageFragment$Controller(this.context, this.view, this.localeContext, this.controller, this.userProfile, this.settingsPageInteractor);
    }
}
