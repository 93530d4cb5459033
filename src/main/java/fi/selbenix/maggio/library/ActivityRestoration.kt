/*
 * Nothing happens unless both guards fail: savedInstanceState must be non-null and
 * MaggioStandalone.state must be something other than AppState.OK.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import fi.selbenix.maggio.library.ui.LaunchActivity

/**
 * An activity recreated from saved state after the process was killed finds the app not launched.
 * It then goes back through LaunchActivity, as the root of a new task, and finishes itself, so the
 * caller should check isFinishing() after calling this. A fresh start (no saved state) or a
 * launched app leaves the activity alone.
 */
fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (savedInstanceState == null || MaggioStandalone.state == AppState.OK) {
        return
    }

    val intent = Intent(activity, LaunchActivity::class.java)
    // CLEAR_TASK together with NEW_TASK removes the old task's activities, so Back can't return to
    // a restored screen of an app that isn't launched.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    activity.startActivity(intent)
    activity.finish()
}
