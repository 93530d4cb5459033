/*
 * Routes a dialog button press to LaunchActivity's static storage setter, using the profile and
 * activity captured when the listener is built.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

/**
 * Positive-button handler for a LaunchActivity dialog: choosing the button falls back to internal
 * storage.
 */
public final /* synthetic */ class InternalStorageFallbackClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ UserProfile userProfile;
    public final /* synthetic */ Activity activity;

    /**
     * Neither argument is checked; a null reaches the setter only when a button is pressed.
     */
    public /* synthetic */ InternalStorageFallbackClickListener(UserProfile userProfile, Activity activity) {
        this.userProfile = userProfile;
        this.activity = activity;
    }

    /**
     * The button index is ignored, so any button wired to this listener has the same effect.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        LaunchActivity.setStorageLocationToInternal(this.userProfile, this.activity);
    }
}
