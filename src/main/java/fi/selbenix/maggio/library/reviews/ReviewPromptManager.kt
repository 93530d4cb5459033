/*
 * Decides whether to show a dialog inviting the user to rate the app, using the launch dates,
 * issue count and last prompt date persisted by ReviewPromptTracker. Callers invoke
 * opportunityToDisplayPrompt at suitable moments. It first applies a cooldown, then shows the
 * dialog when either the launch-frequency rule or the issues-read rule holds. Showing the dialog
 * records the prompt date, which drives the next cooldown check.
 */
package fi.selbenix.maggio.library.reviews

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import java.util.Calendar

internal class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    sharedPreferences: SharedPreferences,
) {
    /**
     * Keeps twice as many launch dates as the rule needs, and only the newest times entries are
     * checked below.
     */
    val tracker = ReviewPromptTracker(
        maxAppLaunchesToKeep = config.appLaunches.times * 2,
        sharedPreferences = sharedPreferences
    )

    private val localeContext = LocaleContextHolder.INSTANCE.localeContext

    /*
        Trigger the display of the prompt if conditions are met.
    */
    fun opportunityToDisplayPrompt(activity: Context) {
        // Check if enough time has elapsed between the two requests
        // and bail out if we asked recently
        tracker.lastPromptDate?.let { promptDate ->
            val today = Calendar.getInstance()
            // The cutoff is now minus the cooldown. For example, with 30 days and a prompt 10 days
            // ago, the prompt date is after the cutoff and the method returns.
            today.add(Calendar.DAY_OF_YEAR, -config.minimumDaysBetweenPrompts)

            // if we asked for the prompt recently don't display it again
            if (promptDate > today.time) {
                return
            }
        }

        // Check if criteria for app launched is met
        var appLaunchesMeetsCriteria = false

        val appLaunches = tracker.appLaunches.let { appLaunchesDates ->
            // we need to keep only as much as configured to display the prompt
            if (appLaunchesDates.size > config.appLaunches.times) {
                // Keeps the newest times dates. Dates are stored oldest first, so the first
                // remaining element is the oldest in the window.
                appLaunchesDates.subList(appLaunchesDates.size - config.appLaunches.times, appLaunchesDates.size)
            } else {
                appLaunchesDates
            }
        }

        // With times 0 the window is empty, so this rule never holds.
        appLaunches.firstOrNull()?.let { firstLaunchTime ->
            val today = Calendar.getInstance()
            today.add(Calendar.DAY_OF_YEAR, -config.appLaunches.periodDays)

            // For example, with times 3 and periodDays 7, the rule holds only if the third-newest
            // launch falls within the last 7 days.
            if (appLaunches.size >= config.appLaunches.times) {
                appLaunchesMeetsCriteria = firstLaunchTime >= today.time
            }
        }

        // Issues read criteria
        val issuesReadMeetsCriteria = tracker.issuesRead >= config.editionsIssuesRead

        // Either rule alone is enough to show the prompt.
        if (!appLaunchesMeetsCriteria && !issuesReadMeetsCriteria) {
            return
        }

        showPrompt(activity)
    }

    private fun showPrompt(context: Context) {
        val listener = DialogInterface.OnClickListener { dialog, buttonClicked ->
            when (buttonClicked) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                    try {
                        ContextCompat.startActivity(context, marketIntent, null)
                    } catch (e: ActivityNotFoundException) {
                        Log.error("Unable to open play store for review")
                    }
                    dialog.dismiss()
                }
                DialogInterface.BUTTON_NEGATIVE -> {
                    dialog.dismiss()
                }
                else -> {
                    /* no-op */
                }
            }
        }

        val appName = AppInfoProviderHolder.appInfoProvider?.appName
        val promptTextConfig = config.textConfig
        val builder = AlertDialog.Builder(context).apply {
            setTitle(promptTextConfig.title.replace("{{appname}}", appName ?: ""))
            setMessage(promptTextConfig.message)
            setPositiveButton(promptTextConfig.yesText, listener)
            setNegativeButton(promptTextConfig.noText, listener)
        }

        try {
            builder.create().show()
            // The date is recorded only after show succeeds, so a failed show leaves the cooldown
            // unchanged and a later opportunity can try again.
            tracker.onPromptRequested()
        } catch (e: Exception) {
            Log.error("Error trying to show the review prompt")
        }
    }

    companion object {
        var configuredInstance: ReviewPromptManager? = null
    }
}
