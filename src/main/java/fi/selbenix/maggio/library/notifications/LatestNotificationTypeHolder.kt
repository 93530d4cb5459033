/*
 * Keeps the type of the most recently received push data in a process-wide singleton, classified
 * from the data's keys. Only receivedData and clear change it.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.editions.internal.model.NotificationType

object LatestNotificationTypeHolder {

    var notificationType: NotificationType? = null
        private set

    fun clear() {
        notificationType = null
    }

    fun receivedData(data: Map<String, String>) {
        // ISSUE needs every issue key, while ALERT needs just one alert key; data with only "body"
        // is ALERT. Issue is tested first, so data matching both is ISSUE.
        val isIssueNotification = data.keys.containsAll(NotificationIssueDownloader.dataKeys.toSet())
        val isAlertNotification = data.keys.intersect(NotificationAlertDescription.dataKeys.toSet()).isNotEmpty()

        notificationType = if (isIssueNotification) {
            NotificationType.ISSUE
        } else if (isAlertNotification) {
            NotificationType.ALERT
        } else {
            NotificationType.UNKNOWN
        }
    }
}
