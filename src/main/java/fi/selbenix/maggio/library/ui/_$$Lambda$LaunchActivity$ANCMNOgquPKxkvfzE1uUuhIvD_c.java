package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

/**
 * Positive-button handler for a LaunchActivity dialog: choosing the button falls back to internal
 * storage.
 */
public final /* synthetic */ class _$$Lambda$LaunchActivity$ANCMNOgquPKxkvfzE1uUuhIvD_c implements DialogInterface.OnClickListener {
    public final /* synthetic */ UserProfile f$0;
    public final /* synthetic */ Activity f$1;

    public /* synthetic */ _$$Lambda$LaunchActivity$ANCMNOgquPKxkvfzE1uUuhIvD_c(UserProfile userProfile, Activity activity) {
        this.f$0 = userProfile;
        this.f$1 = activity;
    }

    /**
     * The button index is ignored, so any button wired to this listener has the same effect.
     */
    public final void onClick(DialogInterface dialogInterface, int i) {
        LaunchActivity.setStorageLocationToInternal(this.f$0, this.f$1);
    }
}
