/*
 * Shows an alert push as a system notification. handleNotification parses the data with
 * NotificationAlertDescription.create and does nothing when that returns null. Otherwise it builds
 * a notification on the default channel with the title, the body as expanded text, the default
 * sound and auto-cancel. Tapping it opens LaunchActivity in a fresh task that carries the item id
 * and external URL as extras. The notification id comes from notificationIdentifier, so a later
 * alert with the same id replaces the one on screen.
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

class NotificationAlertPresenter(val context: Context) : PushNotificationDataHandler {

    companion object {
        /**
         * These extra keys use underscores, unlike the hyphenated keys in the push data.
         */
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
    }

    override fun handleNotification(data: Map<String, String>) {
        // The description label lets the nested apply blocks reach the description's fields, since
        // `this` inside the builder block is the builder.
        NotificationAlertDescription.create(data)?.apply description@{
            val notificationBuilder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id)).apply {
                setSmallIcon(R.drawable.issue_download_notification_small_icon)
                setContentTitle(this@description.title)
                priority = NotificationCompat.PRIORITY_DEFAULT
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                // Text and big-text style are set only when a body exists; without one the
                // notification shows just the title.
                this@description.body?.apply {
                    setContentText(this)
                    setStyle(NotificationCompat.BigTextStyle().bigText(this))
                }
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                setAutoCancel(true)
            }

            val resultIntent = Intent(context, LaunchActivity::class.java).apply {
                // Start the launch activity in a new, cleared task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                // Absent values add no extra at all, so the receiver sees a missing key rather
                // than null.
                publisherItemId?.let{
                    putExtra(KEY_PUBLISHER_ITEM_ID, it)
                }
                externalBrowserUrl?.let{
                    putExtra(KEY_EXTERNAL_BROWSER_URL, it)
                }
            }

            // The millisecond clock truncated to Int serves as the request code. Each alert then
            // gets its own PendingIntent, instead of matching an earlier one with an equal intent
            // and the same code.
            val timeRightNow = System.currentTimeMillis().toInt()

            // FLAG_IMMUTABLE is set; Android 12 and later targets require FLAG_IMMUTABLE or
            // FLAG_MUTABLE.
            val resultPendingIntent = PendingIntent.getActivity(context, timeRightNow, resultIntent, PendingIntent.FLAG_IMMUTABLE)

            notificationBuilder.setContentIntent(resultPendingIntent)

            // the notification can be cancelled with same identifier, so that we get the "update" behaviour
            val notificationId = notificationIdentifier
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Posting with an id that is already showing updates that notification in place.
            notificationManager.notify(notificationId, notificationBuilder.build())
        }
    }
}
