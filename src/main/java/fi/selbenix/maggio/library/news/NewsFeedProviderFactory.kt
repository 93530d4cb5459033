/*
 * Builds news feed providers and local news content coordinators, and caches each by its feed URL
 * string so later calls reuse the first instance. For each feed it derives an asset folder under
 * assetsBaseDir from the URL, puts a NewsFeedCache in its "feed_cache" subfolder, points front
 * image paths into the image store's folder for that feed, and builds article asset providers that
 * resolve into per-article folders. Cached feed providers are also handed to an offline cacher and
 * can be preloaded together, while temporal providers skip both. purgeOldFeedFolders deletes asset
 * folders that no active URL maps to. FetchHolder.fetch must be set before any provider or
 * coordinator is built.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.localnews.LocalNewsContentDownloaderCoordinator
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.rxjava.Single

import java.io.File
import java.util.concurrent.Executor

class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    private val displayResolution: IntSize,
    private val screenScale: Int,
    private val imageStore: NewsFeedFrontImagesStore,
    private val networkStateProviderFactory: () -> NetworkStateProvider,
    private val offlineDownloadModeProvider: () -> NewsOfflineDownloadMode,
    private val newsFeedFrontImagesSizeCalculatorProvider: (String, TabConfiguration?) -> NewsFeedFrontImagesSizeCalculator,
    val feedTransformer: FeedTransformer?,
    private val feedIdProvider: (String) -> String?,
    private val feedUrlProvider: (String) -> String?,
    private val mergeConfigProvider: (String) -> NewsFeedMergeConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    private val impressionBeaconPoster: ImpressionBeaconPoster,
) {

    /**
     * Holds the first provider built for each URL; later lookups return it even if they pass a
     * different merge caller.
     */
    private val newsFeedProviders: HashMap<String, NewsFeedProvider> = HashMap()
    /**
     * Keyed by URL only, so a later call with another TabConfiguration still gets the coordinator
     * built with the first one.
     */
    private val localNewsContentDownloaderCoordinators: HashMap<String, LocalNewsContentDownloaderCoordinator> = HashMap()
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor
    private val fsExecutor: Executor = ExecutorPool.fsExecutor
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    /**
     * Receives each provider stored in newsFeedProviders, but no temporal provider.
     */
    private var offlineCacher: NewsOfflineCacher =
        NewsOfflineCacher(networkStateProviderFactory, offlineDownloadModeProvider)

    /**
     * Builds a provider without caching it; with shouldDownloadArticles true, both the front image
     * and the asset download coordinators are left null.
     */
    private fun newsFeedProviderFactory(
        newsFeedUrl: String,
        shouldDownloadArticles: Boolean = false,
        feedId: String?,
        mergeCaller: Single<MergeCaller>?,
    ): NewsFeedProvider {
        // An unparsable URL throws IllegalStateException here, before anything else is built.
        val newsFeedUrlObj = URLDownload.getUrlFromString(newsFeedUrl) ?: error("Invalid URL.")

        val fetch = FetchHolder.fetch ?: error("Fetch isn ot initialized.")

        // The folder name depends only on the URL string, so the same URL always maps to the same
        // folder; purgeOldFeedFolders recomputes it the same way to decide what to keep.
        val assetDir = File(
            assetsBaseDir,
            SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(newsFeedUrl)
        )
        // The lambda lets FeedAssetDir read the current asset pack directory from AssetPackHolder
        // whenever it calls it, instead of a value fixed now.
        val feedAssetDir = FeedAssetDir(assetDir.absolutePath) {
            AssetPackHolder.assetPack?.assetsDir
        }

        // One in-memory download object, shared by every NewsFeedDownloader the factory lambda
        // below creates; its URL also becomes the provider's URL.
        val newsFeedDownload = downloadQueue.urlDownloadFactory.downloadToMemory(newsFeedUrlObj)

        val cacheDir = File(assetDir, "feed_cache")
        // An explicit feedId wins; otherwise feedIdProvider is asked with the feed URL, which may
        // also give null.
        val newsFeedCache = NewsFeedCache(
            cacheDir.absolutePath, fsExecutor, feedTransformer, feedId ?: feedIdProvider(newsFeedUrl))

        // Image path is the image store's folder for this feed joined with the article UUID, e.g.
        // feedDir/1234-abcd.
        val imagePathProvider: (String) -> String = { articleUuid ->
            imageStore.feedPath(newsFeedUrl).let { feedDir ->
                File(feedDir, articleUuid).absolutePath
            }
        }

        val imagesDownloader = NewsFeedFrontImagesDownloader(
            newsFeedUrl,
            imageStore,
            fetch,
            screenScale,
            imagePathProvider,
        )

        // The size calculator gets no tab configuration here, unlike the local news path.
        val frontImagesDownloadCoordinator = if (!shouldDownloadArticles) {
            NewsFeedFrontImagesDownloadCoordinator(
                frontImagesDownloader = imagesDownloader,
                networkStateProvider = networkStateProviderFactory(),
                newsFeedFrontImagesSizeCalculator = newsFeedFrontImagesSizeCalculatorProvider(newsFeedUrl, null),
                allowPixelMatching = false,
            )
        } else {
            null
        }

        // For each article and asset type, builds a manifest sized for the display resolution and
        // screen scale, pointing at that article's folder inside the feed asset folder.
        val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider = {
                newsArticle, assetType ->

            val manifest = NewsArticleAssetProvider.manifestFromArticle(
                newsArticle, assetType, displayResolution, screenScale)

            val uuid = newsArticle.uuid().toString()
            val assetDirRelative = feedAssetDir.assetDirPathForArticle(uuid)

            NewsArticleAssetProvider(manifest, assetDirRelative, fetch)
        }

        val assetDownloadCoordinator = if (!shouldDownloadArticles) {
            val newsFeedAssetDownloader = NewsFeedAssetDownloader(
                assetProviderFactory, ExecutorPool.cpuExecutor, ExecutorPool.cpuExecutor)
            NewsFeedAssetsDownloadCoordinator(newsFeedAssetDownloader)
        } else {
            null
        }

        // Called by the provider to make a downloader per listener; all of them share the same
        // download, cache, merge caller and executors.
        val newsFeedDownloaderFactory: (NewsFeedDownloader.Listener) -> NewsFeedDownloader = {
                listener ->

            NewsFeedDownloader(downloadQueue, newsFeedDownload, newsFeedCache, listener, mergeCaller,
                mainThreadExecutor, feedTransformer, feedId ?: feedIdProvider(newsFeedUrl), backgroundExecutor, fsExecutor)
        }

        return NewsFeedProvider(
            newsFeedDownload.url.toString(),
            feedAssetDir,
            frontImagesDownloadCoordinator,
            assetDownloadCoordinator,
            backgroundExecutor,
            newsFeedDownloaderFactory,
        )
    }

    fun getImpressionBeaconPoster(): ImpressionBeaconPoster {
        return impressionBeaconPoster
    }

    /**
     * Returns the cached coordinator if present; otherwise builds one with the same folder and
     * image-path rules as feed providers, but always with both download coordinators.
     */
    fun getLocalNewsContentCoordinator(url: String, tabConfiguration: TabConfiguration) : LocalNewsContentDownloaderCoordinator {
        val hit = localNewsContentDownloaderCoordinators[url]
        if (hit != null) {
            return hit
        }

        // Throws IllegalStateException on a cache miss if fetch is not yet set.
        val fetch = FetchHolder.fetch ?: error("Fetch isn ot initialized.")

        val assetDir = File(
            assetsBaseDir,
            SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)
        )

        val feedAssetDir = FeedAssetDir(assetDir.absolutePath) {
            AssetPackHolder.assetPack?.assetsDir
        }

        val imagePathProvider: (String) -> String = { articleUuid ->
            imageStore.feedPath(url).let { feedDir ->
                File(feedDir, articleUuid).absolutePath
            }
        }

        val imagesDownloader = NewsFeedFrontImagesDownloader(
            url,
            imageStore,
            fetch,
            screenScale,
            imagePathProvider,
        )

        // Unlike feed providers, the size calculator here receives the tab configuration.
        val frontImagesDownloadCoordinator = NewsFeedFrontImagesDownloadCoordinator(
            frontImagesDownloader = imagesDownloader,
            networkStateProvider = networkStateProviderFactory(),
            newsFeedFrontImagesSizeCalculator = newsFeedFrontImagesSizeCalculatorProvider(url, tabConfiguration),
            allowPixelMatching = false,
        )

        val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider = {
                newsArticle, assetType ->

            val manifest = NewsArticleAssetProvider.manifestFromArticle(
                newsArticle, assetType, displayResolution, screenScale)

            val uuid = newsArticle.uuid().toString()
            val assetDirRelative = feedAssetDir.assetDirPathForArticle(uuid)

            NewsArticleAssetProvider(manifest, assetDirRelative, fetch)
        }

        val newsFeedAssetDownloader = NewsFeedAssetDownloader(
            assetProviderFactory, ExecutorPool.cpuExecutor, ExecutorPool.cpuExecutor)

        val assetDownloadCoordinator = NewsFeedAssetsDownloadCoordinator(newsFeedAssetDownloader)

        val coordinator = LocalNewsContentDownloaderCoordinator(
            frontImagesDownloadCoordinator = frontImagesDownloadCoordinator,
            newsFeedAssetsDownloadCoordinator = assetDownloadCoordinator
        )

        // Only stored after construction succeeds, so a thrown error leaves no entry.
        localNewsContentDownloaderCoordinators[url] = coordinator

        return coordinator
    }

    /**
     * mergeCallerFactory.make runs whenever a merge config exists, even if the provider for this
     * URL is already cached and the new caller goes unused.
     */
    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProvider {
        val url = feedConfig.url

        val mergeConfig = feedConfig.mergeConfig

        val mergeCaller = if (mergeConfig != null) {
            mergeCallerFactory.make(mergeConfig)
        } else {
            null
        }

        return getNewsFeedProvider(url, mergeCaller)
    }

    /**
     * Returns null when the tab has no feed URL; otherwise uses that tab's merge configuration,
     * which may be null.
     */
    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProvider? {
        val url = feedUrlProvider(tabId)
        if (url != null) {
            return getNewsFeedProvider(url, mergeConfigProvider(tabId))
        }
        return null
    }

    /**
     * Each call builds a fresh provider in article-download mode; it is neither cached nor
     * registered with the offline cacher.
     */
    fun getTemporalFeedProvider(url: String, feedId: String?): NewsFeedProvider {
        return newsFeedProviderFactory(url,
            shouldDownloadArticles = true,
            feedId = feedId,
            mergeCaller = null)
    }

    fun getNewsFeedProvider(url: String, mergeConfiguration: NewsFeedMergeConfiguration?): NewsFeedProvider {
        val mergeCaller = if (mergeConfiguration != null) {
            mergeCallerFactory.make(mergeConfiguration)
        } else {
            null
        }
        return getNewsFeedProvider(url, mergeCaller)
    }

    /**
     * Cache hit returns at once, ignoring mergeCaller.
     */
    fun getNewsFeedProvider(newsFeedUrl: String, mergeCaller: Single<MergeCaller>?): NewsFeedProvider {
        val hit: NewsFeedProvider? = newsFeedProviders[newsFeedUrl]
        if (hit != null) return hit

        val newsFeedProvider = newsFeedProviderFactory(
            newsFeedUrl,
            shouldDownloadArticles = false,
            feedId = null,
            mergeCaller = mergeCaller)

        // Registers the new provider for offline caching before it is stored in the map.
        offlineCacher.addFeed(newsFeedUrl, newsFeedProvider)

        return newsFeedProvider.also {
            newsFeedProviders[newsFeedUrl] = it
        }
    }

    /**
     * Uses the same feedDir/articleUuid rule as the front image downloader, so loaders find the
     * files it wrote.
     */
    fun imageLoaderFactory(url: String): NewsFeedFrontImageLoaderFactory {
        return NewsFeedFrontImageLoaderFactory(imageStore) { articleUuid ->
            imageStore.feedPath(url).let { feedDir ->
                File(feedDir, articleUuid).absolutePath
            }
        }
    }

    /**
     * Covers only providers cached through getNewsFeedProvider, not temporal ones or local news
     * coordinators.
     */
    fun preloadCurrentFeeds() {
        for ((_, feedProvider) in newsFeedProviders) {
            feedProvider.preload()
        }
    }

    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        // Runs on the CPU executor, so the method returns before any folder is deleted.
        backgroundExecutor.execute {
            val currentActiveFeedFolders = currentActiveFeedUrls.map {
                File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(it))
            }
            // listFiles returns null if assetsBaseDir is missing or unreadable, and then nothing
            // is deleted.
            File(assetsBaseDir).listFiles()?.forEach { file ->

                // Folders of local news tab groups are kept even when not among the active feeds
                val isLocalTabFolder = localTabGroupIds?.any { file.name.startsWith(it) } == true

                // File equality compares paths, so a folder survives only if its path equals one
                // built from an active URL, e.g. assetsBaseDir joined with that URL's safe name.
                if (file !in currentActiveFeedFolders && !isLocalTabFolder) {
                    Helpers.deleteDirectory(file)
                }
            }
        }
    }
}
