/*
 * Waits until every provider has reported one update, then reads each feed's content file on the
 * file-system executor and emits the loaded texts through a single subject. It registers as a
 * listener on construction, before update() triggers the providers, and unregisters once all have
 * reported. Unreadable feeds are logged and left out, so the list may be empty.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

class FeedsUpdateTracker(private val feedProviders: List<NewsFeedProvider>) : NewsFeedProvider.NewsFeedUpdateListener {

    /**
     * Latest feed per URL; a repeated report for one URL overwrites rather than adds.
     */
    private val updatedFeeds: MutableMap<String, NewsFeed> = mutableMapOf()
    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val single = SingleSubject.create<List<String>>()

    init {
        feedProviders.forEach { it.addListener(this) }
    }

    private fun removeAsListener() {
        feedProviders.forEach { it.removeListener(this) }
    }

    override fun onNewsFeedUpdated(feedUrl: String, newsFeed: NewsFeed?) {
        // An empty feed stands in for null, so a failed update still counts toward completion.
        val feed = (newsFeed ?: NewsFeed())
        updatedFeeds[feedUrl] = feed
        // Counts distinct URLs, so three providers, two of them sharing a URL, leave the map at 2
        // of 3.
        if (updatedFeeds.size == feedProviders.size) {
            fsExecutor.execute {
                val feedsData: MutableList<String> = arrayListOf()
                // Walks the providers, not the map, so output order follows the provider list.
                feedProviders.forEach { provider ->
                    val feed = updatedFeeds[provider.feedUrl]
                    val data = feed?.let { f ->
                        val contentFile = f.contentFilePath
                        if (contentFile != null) {
                            Helpers.loadStringFromDisk(File(contentFile)).also {
                                if (it == null) Log.warn("LocalNews: Data for feed @$contentFile couldn't be loaded")
                            }
                        } else {
                            Log.warn("LocalNews: Feed doesn't have content file")
                            null
                        }
                    }
                    if (data != null) {
                        feedsData.add(data)
                    }
                }
                if (feedsData.isEmpty()) Log.warn("LocalNews: Data for feeds couldn't be loaded")
                removeAsListener()
                Log.debug("LocalNews: data size ${feedsData.size}")
                // Emits success even when the list is empty.
                single.onSuccess(feedsData)
            }
        } else {
            Log.debug("LocalNews: waiting for feeds to finish, completed: ${updatedFeeds.size} of ${feedProviders.size}")
        }
    }

    fun update(): Single<List<String>> {
        feedProviders.forEach { it.update() }
        return single
    }
}
