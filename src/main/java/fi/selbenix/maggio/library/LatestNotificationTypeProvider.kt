/*
 * Supplies the latest notification type by reading LatestNotificationTypeHolder's property again
 * on each call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder

internal object LatestNotificationTypeProvider : () -> NotificationType? by LatestNotificationTypeHolder::notificationType
