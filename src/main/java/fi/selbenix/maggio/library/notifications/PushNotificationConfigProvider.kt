/*
 * Supplies push settings from the user profile's current push configuration, which can be null,
 * and a new NotificationDataForwarder for each handler request.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

internal class PushNotificationConfigProvider(val userProfile: UserProfile) : IPushNotificationConfigProvider {
    override fun getPushNotificationConfig(): PushNotificationsConfiguration? {
        return userProfile.pushNotificationsConfiguration
    }

    override fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
        return NotificationDataForwarder(context)
    }

    override fun getPushNotificationDataKeys(): Array<String> {
        // Keys of both sources in order, duplicates kept; the bundle path reads each one.
        return NotificationIssueDownloader.dataKeys + NotificationAlertDescription.dataKeys
    }
}
