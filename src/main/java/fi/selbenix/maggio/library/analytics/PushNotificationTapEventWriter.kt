/*
 * Defines the event name and attribute keys written by userDidTapAPushNotification as public
 * constants, so other code can use the same strings.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATION_TAPPED = "Push notification tapped"
const val PUSH_NOTIFICATION_PUBLISHER_ITEM_ID = "PublisherItemID"
const val PUSH_NOTIFICATION_ARTICLE_FOUND = "PushNotificationArticleFound"

/**
 * Writes the tap on a push notification; a tap that opened an article also names the article and
 * whether it was found.
 */
fun userDidTapAPushNotification(articleTapInfo: PushArticleTapInfo?) {
    // The event is written in every case; articleTapInfo only decides whether the two article
    // attributes are added.
    val event = Event.create(PUSH_NOTIFICATION_TAPPED)
    articleTapInfo?.let {
        event.setAttribute(PUSH_NOTIFICATION_PUBLISHER_ITEM_ID, it.publisherItemId)
        event.setAttribute(PUSH_NOTIFICATION_ARTICLE_FOUND, it.wasFound)
    }
    LibraryAnalytics.write(event)
}
