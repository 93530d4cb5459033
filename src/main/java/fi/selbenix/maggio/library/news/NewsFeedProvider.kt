/*
 * Wraps one feed URL: downloads go through a NewsFeedDownloader that the factory builds with this
 * provider as its listener, the last non-null feed is kept, and results are fanned out to
 * registered listeners. When a download finishes, onNewsFeedDownloaded clears the updating flag
 * and stores the feed if there is one. It then schedules deletion, on the background executor, of
 * asset folders that belong to no article of the kept feed, and notifies listeners. Front image
 * and article asset downloads are forwarded to optional coordinators. preload and
 * updateOnlyIfNoContent check the updating flag before starting a download; update does not.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor
import nl.komponents.kovenant.Promise

public class NewsFeedProvider(
    public val feedUrl: String,
    public val assetDir: FeedAssetDir,
    private val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator?,
    public val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator?,
    private val backgroundExecutor: Executor,
    newsFeedDownloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader
) : NewsFeedDownloader.Listener {
    /**
     * Callbacks receive this provider's feedUrl and its last successful feed, which is null if no
     * download has succeeded yet.
     */
    public interface NewsFeedUpdateListener {
        public fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?)
    }

    private val newsFeedUpdateListeners: ArrayList<NewsFeedUpdateListener> = ArrayList<NewsFeedUpdateListener>()
    /**
     * The factory receives this provider as the listener whose onNewsFeedDownloaded gets each
     * download result.
     */
    private val newsFeedDownloader: NewsFeedDownloader = newsFeedDownloaderFactory(this)
    /**
     * Only replaced by a non-null feed, so a failed download (null) keeps the previous feed.
     */
    public var lastSuccessfulUpdate: NewsFeed? = null
        private set

    /**
     * Set only by preload and cleared on every download result; update and the forced branch of
     * updateOnlyIfNoContent download without setting it.
     */
    private var updating = false

    private fun postFeedUpdated(feed: NewsFeed?) {
        // Iterating a copy lets listeners add or remove themselves during the callback without
        // disturbing the loop.
        for (listener in ArrayList(newsFeedUpdateListeners)) {
            listener.onNewsFeedUpdated(feedUrl, feed)
        }
    }

    private fun purgeAssets(articles: Array<NewsArticle>?) {
        articles ?: return

        backgroundExecutor.execute {
            // A folder survives only if its File equals one of these paths, which compares path
            // strings, so assetDirPathForArticle must yield the same form as feedBaseDir plus
            // child name that listFiles returns.
            val assetDirs = ArrayList<File>(articles.size)
            for (article in articles) {
                val assetDirPath = assetDir.assetDirPathForArticle(article.uuid().toString())
                assetDirs.add(File(assetDirPath))
            }
            val feedBaseDir = File(assetDir.feedBaseDir)
            // listFiles gives null when the base directory is missing or not a directory, and then
            // nothing is deleted.
            val dirs = feedBaseDir.listFiles() ?: return@execute
            for (fileDir in dirs) {
                // Example: articles with uuids A and B and a base dir holding A, C and
                // front_images deletes only C.
                if (!assetDirs.contains(fileDir)
                    && fileDir.name != "feed_cache"
                    && fileDir.name != "feed_cache-transformed"
                    && fileDir.name != "front_images"
                ) {
                    Helpers.deleteDirectory(fileDir)
                }
            }
        }
    }

    private fun updateContent(downloadAllTypes: Boolean) {
        newsFeedDownloader.download(downloadAllTypes)
    }

    public fun addListener(listener: NewsFeedUpdateListener): Unit {
        newsFeedUpdateListeners.add(listener)
    }

    public fun downloadArticleAssets(article: NewsArticle, assetType: NewsArticleAssetType, downloadAllTypes: Boolean): Promise<Unit, Exception> {
        // Without an assets coordinator this resolves at once with success.
        return newsFeedAssetsDownloadCoordinator?.downloadArticleAssets(article, assetType, downloadAllTypes) ?: Promise.ofSuccess(Unit)
    }

    /**
     * Returns null when no feed has succeeded yet or there is no front-image coordinator.
     */
    public fun downloadSectionFrontPhotos(downloadAllTypes: Boolean): Promise<Unit, Exception>? {
        val articles: Array<NewsArticle>? = lastSuccessfulUpdate?.articles

        if (articles != null) {
            return frontImagesDownloadCoordinator?.downloadFrontImages(articles, downloadAllTypes)
        }
        return null
    }

    override fun onNewsFeedDownloaded(newsFeed: NewsFeed?) {
        updating = false

        if (newsFeed != null) {
            this.lastSuccessfulUpdate = newsFeed
        }

        // Also runs after a failed download, purging against the previous feed's articles; with no
        // feed ever stored nothing is purged.
        purgeAssets(this.lastSuccessfulUpdate?.articles)
        // Listeners hear about every completion, failures included, possibly with a null feed.
        postFeedUpdated(this.lastSuccessfulUpdate)
    }

    public fun preload() {
        if (updating) return

        updating = true
        // Preload passes false, while update and a forced updateOnlyIfNoContent pass true.
        updateContent(false)
    }

    public fun removeListener(listener: NewsFeedUpdateListener) {
        newsFeedUpdateListeners.remove(listener)
    }

    public fun update() {
        updateContent(true)
    }

    /**
     * With no stored feed and no preload in flight it starts a download; otherwise it re-posts the
     * stored feed, and if a download is running with nothing stored, listeners wait for that
     * result.
     */
    public fun updateOnlyIfNoContent(forceUpdate: Boolean) {
        if (lastSuccessfulUpdate == null && !updating) {
            if (forceUpdate) {
                updateContent(true)
            } else {
                preload()
            }
        }
        else {
            // Notifies synchronously on the caller's thread.
            lastSuccessfulUpdate?.let(::postFeedUpdated)
        }
    }
}
