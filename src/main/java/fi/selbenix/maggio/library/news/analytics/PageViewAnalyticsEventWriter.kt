/*
 * Records how long each article page is viewed. Every navigation first sends the previous pending
 * page-view event, with its duration in whole seconds, and then builds a new pending event.
 * onClose sends the pending event without starting another, and an overlay navigation sends it and
 * writes a paymeter overlay event. All of this work is queued on the background executor.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

public class PageViewAnalyticsEventWriter : PageViewEventListener {

    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    /**
     * Holds the page-view event that is waiting for its duration; it is sent when the next
     * navigation or onClose runs.
     */
    private var pendingPageViewEvent: Event? = null

    /**
     * A value of 0 means nothing is pending; it is set and cleared together with
     * pendingPageViewEvent.
     */
    private var pendingPageViewEventStartTime: Long = 0

    private fun addEvent(article: NewsArticle,
                         source: PageViewEventNavigationSource,
                         gesture: Gesture,
                         section: String,
                         paymeterRemainingCount: Int,
                         paymeterConsumedCount: Int,
                         freeArticlesForPeriod: Int,
                         paymeterConsumed: Boolean
    ) {

        // nanoTime is monotonic, so wall-clock changes can't distort the measured duration.
        pendingPageViewEventStartTime = System.nanoTime()

        val event = Event.create(EVENT_ARTICLE_PAGE_VIEW)
            .withAttribute(ATTRIBUTE_GESTURE, gesture.getValue())
            .withAttribute(
                ATTRIBUTE_NAVIGATION_SOURCE,
                source.toString().lowercase(Locale.US)
            )
            .withAttribute(ATTRIBUTE_SECTION, section)
            .withAttribute(ATTRIBUTE_PAYMETER_REMAINING_COUNT, paymeterRemainingCount)
            .withAttribute(ATTRIBUTE_PAYMETER_COSUMED_COUNT, paymeterConsumedCount)
            .withAttribute(ATTRIBUTE_PAYMETER_FREE_ARTICLES_FOR_PERIOD, freeArticlesForPeriod)
            .withAttribute(ATTRIBUTE_PAYMETER_CONSUMED, paymeterConsumed)

        pendingPageViewEvent = libraryEventWithArticleParameters(event, article)
    }


    private fun sendPendingEvent() {
        val event = pendingPageViewEvent ?: return
        if (pendingPageViewEventStartTime == 0L) return

        val endTime = System.nanoTime()
        val timeDiff = endTime - pendingPageViewEventStartTime
        // Truncates toward zero: a view of 2.9 s reports 2, and a view under one second reports 0.
        val secondsDiff = TimeUnit.NANOSECONDS.toSeconds(timeDiff)

        LibraryAnalytics.write (event.withAttribute("PageViewDuration", secondsDiff))

        // Clearing both fields means that a repeated onClose, or the next navigation, does not
        // send this event again.
        pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0
    }

    override fun onClose() {
        // Runs on the single-thread executor like the navigation handlers, so it follows tasks
        // queued before it and never overlaps them on the shared fields.
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                sendPendingEvent()
            }
        })
    }

    override fun onNavigatedToPage(article: NewsArticle,
                                   navigationSource: PageViewEventNavigationSource,
                                   gesture: Gesture,
                                   section: String,
                                   paymeterRemainingCount: Int,
                                   paymeterConsumedCount: Int,
                                   freeArticlesForPeriod: Int,
                                   paymeterConsumedForArticle: Boolean
    ) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                // The previous page is flushed first, so its duration ends at the moment the new
                // page's timer starts.
                sendPendingEvent()
                addEvent(
                    article,
                    navigationSource,
                    gesture,
                    section,
                    paymeterRemainingCount,
                    paymeterConsumedCount,
                    freeArticlesForPeriod,
                    paymeterConsumedForArticle
                )
            }
        })
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute(object : Runnable {
            override fun run() {
                // No new pending event is created here, so time spent on the overlay page is not
                // measured, and the next navigation has nothing to flush.
                sendPendingEvent()

                val event = libraryEventWithArticleParameters(
                    Event.create(EVENT_PAYMETER_OVERLAY_DISPLAY),
                    article
                )

                LibraryAnalytics.write(event)
            }
        })
    }
}
