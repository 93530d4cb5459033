/*
 * Downloads offline assets for registered news feeds, running one download task at a time. addFeed
 * subscribes to a provider, and each feed update rebuilds that URL's manifest: section front
 * photos first, then three asset kinds per article. startNextCacheTask runs the first task of the
 * first non-empty manifest, and each task's completion clears isExecutingTask and calls it again,
 * forming a chain. The chain halts when the download mode forbids caching and resumes on the next
 * feed update.
 */
package fi.selbenix.maggio.library.news

import androidx.annotation.VisibleForTesting
import fi.selbenix.common.Log
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.ui.alwaysUi

class NewsOfflineCacher(
    private val networkStateProvider: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
) : NewsFeedProvider.NewsFeedUpdateListener {
    /**
     * Only URLs registered here get manifests; updates for other URLs are ignored.
     */
    private val newsFeedProviders = hashMapOf<String, NewsFeedProvider>()
    /**
     * Insertion-ordered, so earlier feeds are drained first; re-putting an existing URL keeps its
     * original position.
     */
    private val feedQueue = linkedMapOf<String, NewsOfflineCacheManifest>()
    /**
     * Shared between task start and completion, so at most one download runs at once.
     */
    private var isExecutingTask = false

    /**
     * Re-evaluated on every call, so a mode or Wi-Fi change applies when the next task would
     * start, not to the running one.
     */
    private val shouldCache: Boolean
        get() =
            when (offlineDownloadModeProvider()) {
                NewsOfflineDownloadMode.ALWAYS -> true
                NewsOfflineDownloadMode.WIFI -> networkStateProvider().isWifiAvailable
                NewsOfflineDownloadMode.NEVER -> false
            }

    fun addFeed(
        url: String,
        feedProvider: NewsFeedProvider,
    ) {
        newsFeedProviders[url] = feedProvider
        feedProvider.addListener(this)
    }

    override fun onNewsFeedUpdated(
        url: String,
        feed: NewsFeed?,
    ) {
        createCacheManifest(
            url = url,
            feed = feed,
        )
        // May do nothing if a task is already running; that task's completion will pick up the new
        // manifest.
        startNextCacheTask()
    }

    private fun createCacheManifest(
        url: String,
        feed: NewsFeed?,
    ) {
        val currentManifest = feedQueue[url]
        // An equal feed keeps the existing manifest and its remaining tasks; a null feed with no
        // manifest also returns here, since null equals null.
        if (currentManifest?.feed == feed) {
            return
        } else if (feed == null) {
            // Drops any pending tasks for this URL; a task already running still completes.
            feedQueue.remove(url)
            return
        }

        val provider = newsFeedProviders[url] ?: return

        val manifest = NewsOfflineCacheManifest(feed)
        // Replaces any older manifest, discarding its unstarted tasks.
        feedQueue[url] = manifest

        manifest.pushTask(
            createTask { completion ->
                guarantee(
                    promise = provider.downloadSectionFrontPhotos(downloadAllTypes = false),
                    completion = completion,
                )
            },
        )
        // A feed with 2 articles yields 1 + 2 × 3 = 7 tasks; null articles leave only the
        // front-photo task.
        feed.articles?.forEach { article ->
            manifest.pushTask(
                createTask { completion ->
                    guarantee(
                        promise =
                            provider.downloadArticleAssets(
                                article = article,
                                assetType = NewsArticleAssetType.ASSETS,
                                downloadAllTypes = false,
                            ),
                        completion = completion,
                    )
                },
            )
            manifest.pushTask(
                createTask { completion ->
                    guarantee(
                        promise =
                            provider.downloadArticleAssets(
                                article = article,
                                assetType = NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML,
                                downloadAllTypes = false,
                            ),
                        completion = completion,
                    )
                },
            )
            manifest.pushTask(
                createTask { completion ->
                    guarantee(
                        promise =
                            provider.downloadArticleAssets(
                                article = article,
                                assetType = NewsArticleAssetType.GALLERY_PHOTOS,
                                downloadAllTypes = false,
                            ),
                        completion = completion,
                    )
                },
            )
        }
    }

    private fun startNextCacheTask() {
        if (!shouldCache || isExecutingTask) {
            return
        }

        // Manifests left empty stay in the map and are skipped.
        val nextManifest = feedQueue.values.firstOrNull { it.isEmpty().not() } ?: return
        nextManifest.popTask().start()
    }

    private fun createTask(task: (completion: () -> Unit) -> Unit): NewsOfflineCacheTask =
        NewsOfflineCacheTask {
            if (isExecutingTask) {
                Log.warn { "Is already executing task" }
            }
            // Set before the task runs, so a completion firing synchronously inside task sees the
            // flag and starts the next task recursively.
            isExecutingTask = true
            task {
                if (!isExecutingTask) {
                    Log.warn { "Is not executing task" }
                }
                isExecutingTask = false
                startNextCacheTask()
            }
        }

    // Runs the completion once the promise settles, or right away when there is no promise.
    @VisibleForTesting
    internal fun guarantee(
        promise: Promise<Unit, Exception>?,
        completion: () -> Unit,
    ) {
        // alwaysUi fires on success or failure, so a failed download still advances the chain.
        promise?.alwaysUi { completion() } ?: completion()
    }

    /**
     * A FIFO queue of tasks bound to the feed it was built from, which is used for the equality
     * check on updates.
     */
    internal class NewsOfflineCacheManifest(
        val feed: NewsFeed,
    ) {
        private val tasks: MutableList<NewsOfflineCacheTask> = mutableListOf()

        fun isEmpty(): Boolean = tasks.isEmpty()

        fun pushTask(task: NewsOfflineCacheTask) {
            tasks.add(task)
        }

        /**
         * Throws on an empty list; startNextCacheTask only calls this after checking isEmpty.
         */
        fun popTask(): NewsOfflineCacheTask {
            val task = tasks.first()
            tasks.removeAt(0)
            return task
        }
    }

    internal class NewsOfflineCacheTask(
        private val task: () -> Unit,
    ) {
        fun start() {
            task.invoke()
        }
    }
}
