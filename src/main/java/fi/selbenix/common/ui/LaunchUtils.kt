package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent

object LaunchUtils {
    /**
     * Detects if [activity] was started from the launcher with the MAIN action while it is not
     * the root of its task, i.e. a new main activity would be launched on top of an existing one.
     *
     * @return true if `activity` is trying to start a new MainActivity.
     */
    fun isTryingToLaunchNewMainActivity(activity: Activity): Boolean =
        !activity.isTaskRoot &&
                activity.intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                activity.intent.action != null &&
                activity.intent.action == Intent.ACTION_MAIN
}
