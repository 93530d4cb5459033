/*
 * Downloads a news feed with conditional requests and falls back to a disk cache. Construction
 * registers this object as the download's listener and starts loading the cache. A cached feed
 * that has an ETag is reported at once, and its ETag is kept for the next request. `download`
 * waits for the cache load before queuing, so a cached ETag is always in place before the request
 * is queued. `onCompletion` runs on `fsExecutor`: a 200 or 206 body is optionally merged,
 * transformed, parsed, saved and reported, and most other outcomes report the cached feed.
 * Listener calls always go through `listenerExecutor`.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

class NewsFeedDownloader @JvmOverloads constructor(
        private val downloadQueue: IUrlDownloadQueue,
        private val feedDownload: URLDownload,
        private val feedCache: NewsFeedCache,
        private val listener: Listener,
        private val mergeCaller: Single<MergeCaller>?,
        private val listenerExecutor: Executor,
        private val feedTransFormer: FeedTransformer?,
        private val feedId: String?,
        private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
        private val fsExecutor: Executor = ExecutorPool.fsExecutor) : URLDownload.Listener() {

    /**
     * Succeeds once the cache load callback has run, and `download` subscribes to it to defer the
     * request until then.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()
    /**
     * Holds the ETag of the cached or last successfully parsed feed, and is sent as If-None-Match.
     */
    private var etag: String? = null

    init {
        feedDownload.setListener(this)

        feedCache.load(cacheCallbackExecutor) {
            // Both values are required, so a cache with an ETag but no parsed feed leaves `etag`
            // null and the next request unconditional.
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                etag = feedCache.cachedResponseEtag
                notifyListener(feedCache.cachedFeed)
            }
            this.feedCacheLoaded.onSuccess(Unit)
        }
    }

    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }

    private fun notifyListener(feed: NewsFeed?) {
        listenerExecutor.execute { listener.onNewsFeedDownloaded(feed) }
    }

    private fun performDownload(prioritized: Boolean) {
        // A 304 reply to this header fails the 200/206 check in `onCompletion` and re-reports the
        // cached feed.
        etag?.apply { feedDownload.setRequestHeader("If-None-Match", this) }

        if (prioritized) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    fun download(prioritized: Boolean) {
        // Each call adds its own subscription, so two calls made before the cache loads start two
        // downloads once it does.
        feedCacheLoaded.subscribe { _, _ ->
            performDownload(prioritized)
        }
    }

    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
        fsExecutor.execute {
            if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
                try {
                    val responseString = download.getResponseAsUTF8String()
                    // If we have a mergeCaller, we wait until it returns successfully and then save the
                    // successfully merged string instead to local cache.
                    val mergeStringResultSingle = mergeCaller?.flatMap {
                        it.tryMerge(responseString)
                    } ?: run {
                        // If there is no merge caller there is no need to attempt to merge, just pass the response along.
                        Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is")
                        Single.just(responseString)
                    }
                    // Handles the merge result back on `fsExecutor` whichever thread the merge
                    // emits on. An error is only logged, and the listener gets no callback for
                    // that download.
                    mergeStringResultSingle.observeOn(Schedulers.from(fsExecutor)).subscribeBy(
                            onError = {
                                Log.error("Unexpected error from MergeCaller: $it")
                            },
                            onSuccess = { mergedString ->
                                // Pass the merged string through the transformer, if there is one.
                                val transformedResponse = feedTransFormer?.transform(mergedString, feedId)
                                        ?: mergedString
                                try {
                                    // If the transformed response doesn't parse correctly, we will keep using the old
                                    // cached feed.
                                    val newsFeed = NewsFeedParser.parseNewsFeed(transformedResponse)
                                    // The ETag is replaced only after the new body parses, so a
                                    // bad body keeps the ETag matching the feed still in the
                                    // cache.
                                    etag = download.getEtag()
                                    feedCache.save(newsFeed, mergedString, transformedResponse, etag)

                                    notifyListener(newsFeed)
                                } catch (e: Exception) {
                                    Log.error(e)
                                    // On a parse or save failure, the previous cached feed, which
                                    // may be null, is reported instead.
                                    notifyListener(feedCache.cachedFeed)
                                }
                            }
                    )
                } catch (e: Exception) {
                    Log.error(e)
                    notifyListener(feedCache.cachedFeed)
                }
            } else {
                // Unsuccessful downloads and statuses other than 200 or 206, such as 304, land
                // here.
                notifyListener(feedCache.cachedFeed)
            }
        }
    }

}
