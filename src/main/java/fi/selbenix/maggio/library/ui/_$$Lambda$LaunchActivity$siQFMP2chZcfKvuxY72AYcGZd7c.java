package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

/**
 * Cancel handler for the same dialog, so dismissing it also falls back to internal storage rather
 * than leaving the location unset.
 */
public final /* synthetic */ class _$$Lambda$LaunchActivity$siQFMP2chZcfKvuxY72AYcGZd7c implements DialogInterface.OnCancelListener {
    public final /* synthetic */ UserProfile f$0;
    public final /* synthetic */ Activity f$1;

    public /* synthetic */ _$$Lambda$LaunchActivity$siQFMP2chZcfKvuxY72AYcGZd7c(UserProfile userProfile, Activity activity) {
        this.f$0 = userProfile;
        this.f$1 = activity;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        LaunchActivity.setStorageLocationToInternal(this.f$0, this.f$1);
    }
}
