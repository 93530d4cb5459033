/*
 * Global slot for the push config provider; reading before assignment throws.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider

object PushNotificationConfigProviderHolder {

    lateinit var pushNotificationConfigProvider: IPushNotificationConfigProvider
}
