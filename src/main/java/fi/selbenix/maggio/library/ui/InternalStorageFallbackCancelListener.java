/*
 * Routes a dialog cancel to LaunchActivity's static storage setter, using the profile and activity
 * captured when the listener is built.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

/**
 * Cancel handler for the same dialog, so dismissing it also falls back to internal storage rather
 * than leaving the location unset.
 */
public final /* synthetic */ class InternalStorageFallbackCancelListener implements DialogInterface.OnCancelListener {
    public final /* synthetic */ UserProfile userProfile;
    public final /* synthetic */ Activity activity;

    public /* synthetic */ InternalStorageFallbackCancelListener(UserProfile userProfile, Activity activity) {
        this.userProfile = userProfile;
        this.activity = activity;
    }

    /**
     * Cancelling covers the back key and, where the dialog allows it, a touch outside; the dialog
     * argument itself is not used.
     */
    public final void onCancel(DialogInterface dialogInterface) {
        LaunchActivity.setStorageLocationToInternal(this.userProfile, this.activity);
    }
}
