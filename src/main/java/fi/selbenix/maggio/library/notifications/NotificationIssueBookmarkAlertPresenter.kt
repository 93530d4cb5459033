/*
 * Turns issue-bookmark push data into a system notification that reopens the app at a given issue
 * and page. The data is parsed with NotificationIssueBookmarkDescription, and nothing is shown if
 * parsing fails. Tapping the notification starts LaunchActivity in a new task with the issue guid
 * and page as extras. The notification id comes from those two values, so a second notification
 * for the same guid and page replaces the first.
 */
package fi.selbenix.maggio.library.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.keskisuomalainen.areader.R
import fi.selbenix.maggio.library.ui.LaunchActivity

class NotificationIssueBookmarkAlertPresenter(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>) {
        // create logs the error and returns null when the body, guid or page is missing, so such
        // data posts nothing.
        val description = NotificationIssueBookmarkDescription.create(data) ?: return

        val builder = NotificationCompat
            .Builder(context, context.getString(R.string.default_notification_channel_id))
            .apply {
                setSmallIcon(R.drawable.issue_download_notification_small_icon)
                // The title is the app's own label resource, not a value from the push data.
                setContentTitle(context.getString(context.applicationInfo.labelRes))
                setContentText(description.body)
                setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
                setPriority(NotificationCompat.PRIORITY_DEFAULT)
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                setAutoCancel(true)
                // The request code is the current time cut down to an Int. This gives each
                // notification its own PendingIntent; intents that differ only in extras would
                // otherwise match an earlier one and keep its extras.
                setContentIntent(
                    PendingIntent.getActivity(
                        context, System.currentTimeMillis().toInt(),
                        Intent(context, LaunchActivity::class.java).apply {
                            // CLEAR_TASK together with NEW_TASK replaces the app's existing task,
                            // so LaunchActivity starts as the root and reads these extras.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_GUID, description.issueGuid)
                            putExtra(NotificationIssueBookmarkDescription.KEY_ISSUE_PAGE, description.issuePage)
                        }, PendingIntent.FLAG_IMMUTABLE)
                )
            }

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(description.notificationIdentifier, builder.build())
    }
}
