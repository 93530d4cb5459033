/*
 * Produces a NewsFeed by fetching raw data from several feeds, merging it on the CPU executor,
 * optionally transforming it, and parsing the result. update() returns a SingleSubject at once and
 * completes it later, either from the fetch error callback or from the executor thread, so
 * subscribers may be called off the caller's thread.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.util.concurrent.Executor

class LocalNewsFeedProvider(
    val localFeedId: String?,
    val feedsDataProvider: FeedsDataProvider,
    val feedsMerger: LocalNewsFeedsMerger,
    val feedTransformer: FeedTransformer?
) {
    private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor

    fun update(): Single<NewsFeed> {
        val valueSubject = SingleSubject.create<NewsFeed>()

        feedsDataProvider.feedsData().success { feedsData ->
            Log.debug("LocalNews: Received data from ${feedsData.size} feeds")

            // The JavaScript merge and the parse both run on the CPU pool instead of inside the
            // fetch callback.
            cpuPoolExecutor.execute {
                val mergedFeed = feedsMerger.merge(feedsData)

                if (mergedFeed == null) {
                    val exMsg = "Unable to merge data from feeds, local feed id: ${localFeedId}"

                    valueSubject.onError(Exception(exMsg))
                } else {
                    var transformedFeed: String = mergedFeed
                    feedTransformer?.let {
                        // A null result from the transformer falls back to the untransformed
                        // merged JSON.
                        transformedFeed = it.transform(mergedFeed, localFeedId) ?: mergedFeed
                    }
                    try {
                        val feed = NewsFeedParser.parseNewsFeed(transformedFeed)

                        valueSubject.onSuccess(feed)
                    } catch (e: Exception) {
                        valueSubject.onError(e)
                    }
                }
            }
        }.error {
            valueSubject.onError(it)
        }

        return valueSubject
    }
}
