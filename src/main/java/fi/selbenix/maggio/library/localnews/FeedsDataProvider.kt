/*
 * Produces feeds' text content through a new update tracker per call.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.rxjava.Single

class FeedsDataProvider(private val providers: List<NewsFeedProvider>) {
    private lateinit var tracker: FeedsUpdateTracker

    fun feedsData(): Single<List<String>> {
        // A new tracker gives each call a fresh subject.
        tracker = FeedsUpdateTracker(providers)
        return tracker.update()
    }
}
