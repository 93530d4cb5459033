/*
 * Records two paywall analytics events for a news article, a paymeter consumption and a Get access
 * tap, by building an event and handing it to LibraryAnalytics.write.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle

const val EVENT_ARTICLE_PAYMETER_CONSUMED: String = "Article: paymeter consumed"

/**
 * Passes every argument unchanged, in this order, to articleEventWithName and writes the returned
 * event; nothing is checked here.
 */
fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemaining: Int,
    paymeterSize: Int,
    paymeterCompose: Int,
    isSubscriber: Boolean,
) = articleEventWithName(
    EVENT_ARTICLE_PAYMETER_CONSUMED,
    article, navigationSource, gesture, section,
    paymeterRemaining, paymeterSize, paymeterCompose,
    isSubscriber
).let { LibraryAnalytics.write(it) }

const val EVENT_ARTICLE_GET_ACCESS_TAPPED: String = "Article: Get access tapped"

/**
 * Unlike the paymeter event, only the article's parameters are added to a freshly created event.
 */
fun onPaymeterGetAccessTapped(
    article: NewsArticle,
) = libraryEventWithArticleParameters(Event.create(EVENT_ARTICLE_GET_ACCESS_TAPPED), article)
    .let { LibraryAnalytics.write(it) }
