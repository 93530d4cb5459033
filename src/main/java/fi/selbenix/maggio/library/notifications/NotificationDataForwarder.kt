/*
 * Routes incoming push data to one handler, chosen by which keys the map carries, and logs a
 * warning when no handler matches.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.Log

class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>) {
        val handlers = when {
            // Checks run in order and the first match wins; the two issue handlers need every one
            // of their data keys present, and extra keys are allowed.
            NotificationIssueBookmarkDescription.dataKeys.toSet()
                .subtract(data.keys).isEmpty() -> NotificationIssueBookmarkAlertPresenter(context)
            NotificationIssueDownloader.dataKeys.toSet()
                .subtract(data.keys).isEmpty() -> NotificationIssueDownloader(context)
            // Unlike the checks above, any single alert key is enough to pick the alert presenter.
            data.keys.any { it in NotificationAlertDescription.dataKeys } -> NotificationAlertPresenter(context)
            else -> null
        }

        if (handlers != null) {
            handlers.handleNotification(data)
        } else {
            Log.warn("Could not handle notification")
        }
    }
}
