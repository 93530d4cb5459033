/*
 * Routes the intent of a tapped notification to the first handler that recognises it: the article
 * opener, then the issue bookmark opener, then the external URL opener, and finally the
 * notifications manager working on the raw extras bundle. Each branch reports the tap to
 * analytics. The article branch reports it only inside the open callback, so that the first
 * article can be included. A null collaborator makes its check fall back to false, so its branch
 * is skipped.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification

/**
 * Takes care of notifications that start activities.
 *
 * Builds on top of [NotificationsManager] to handle
 * bundle / intent processing and adds capability handling
 * different notification types carrying an intent.
 */
class ActivityIntentNotificationProcessor(private val notificationsManager: NotificationsManager?,
                                          private val notificationArticleOpener: NotificationArticleOpener?,
                                          private val notificationIssueBookmarkOpener: NotificationIssueBookmarkOpener?,
                                          private val notificationUrlOpener: NotificationUrlOpener?) {

    fun checkForNotificationData(intent: Intent) {
        when {
            // `when` takes only the first true check, so an intent that several openers accept is
            // handled by the earliest one in this order.
            notificationArticleOpener?.checkNotificationFromIntent(intent) ?: false -> {
                notificationArticleOpener?.openArticleFromIntent(intent) { firstArticle ->
                    val articleId = notificationArticleOpener?.getPublisherItemIdFromIntent(intent) ?: "unknownId"
                    userDidTapAPushNotification(PushArticleTapInfo(articleId, firstArticle))
                }
            }

            notificationIssueBookmarkOpener?.checkNotificationFromIntent(intent) ?: false -> {
                notificationIssueBookmarkOpener?.openIssueFromIntent(intent)
                userDidTapAPushNotification(null)
            }

            notificationUrlOpener?.intentContainsExternalUrl(intent) ?: false -> {
                notificationUrlOpener?.openExternalUrlFromIntent(intent)
                userDidTapAPushNotification(null)
            }

            else -> {
                // An intent without extras falls through with nothing processed and no tap
                // reported.
                intent.extras?.let {
                    notificationsManager?.processMessage(it)
                    // processMessage runs for any bundle, but a tap is reported only when the
                    // bundle is recognised as a notification.
                    if(notificationsManager?.checkNotificationFromBundle(it) == true) {
                        userDidTapAPushNotification(null)
                    }
                }
            }
        }
    }
}
