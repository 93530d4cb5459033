package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;

/**
 * Runnable that defers SettingsPageFragment.Controller subview configuration; all seven captured
 * values are passed through unchanged and in order.
 */
public final /* synthetic */ class _$$Lambda$SettingsPageFragment$Controller$nBqsDPG_QDl5uSIoBSdHd5Dzp1c implements Runnable {
    public final /* synthetic */ SettingsPageFragment.Controller f$0;
    public final /* synthetic */ Context f$1;
    public final /* synthetic */ View f$2;
    public final /* synthetic */ LocaleContext f$3;
    public final /* synthetic */ SettingsPageFragment.Controller f$4;
    public final /* synthetic */ UserProfile f$5;
    public final /* synthetic */ SettingsPageInteractor f$6;

    public /* synthetic */ _$$Lambda$SettingsPageFragment$Controller$nBqsDPG_QDl5uSIoBSdHd5Dzp1c(SettingsPageFragment.Controller controller, Context context, View view, LocaleContext localeContext, SettingsPageFragment.Controller controller2, UserProfile userProfile, SettingsPageInteractor settingsPageInteractor) {
        this.f$0 = controller;
        this.f$1 = context;
        this.f$2 = view;
        this.f$3 = localeContext;
        this.f$4 = controller2;
        this.f$5 = userProfile;
        this.f$6 = settingsPageInteractor;
    }

    public final void run() {
        this.f$0._lambda$configureSubviews$3$SettingsPageFragment$Controller(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
