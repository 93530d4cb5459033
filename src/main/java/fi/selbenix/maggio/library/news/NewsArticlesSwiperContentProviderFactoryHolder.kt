/*
 * Holds a process-wide, replaceable factory that builds the article provider for the swiper from
 * an optional tab id. Call configure before the remote path is used, because only that path reads
 * the asset directory, resolution, scale and Fetch. updateFactoryForArticles installs a factory
 * that reads tab configurations from CurrentTabListHolder and filters each article with
 * excludeArticlePolicy. updateFactoryForRemoteArticle installs one that serves a single article,
 * with its assets loaded through a downloader, coordinator and remote content provider. Each
 * update call replaces the factory set before it.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import fi.selbenix.maggio.library.news.remote.NewsFullRemoteArticlesProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticleContentProvider
import fi.selbenix.richiefetch.Fetch
import java.util.UUID

object NewsArticlesSwiperContentProviderFactoryHolder {
    /**
     * Null until one of the update methods runs. Consumers invoke it with a tab id, or with null
     * to mean all tabs.
     */
    var articleProviderFactory: ((tabId: String?) -> NewsFullArticlesProvider)? = null

    /**
     * These defaults stay until configure runs. Only newsFullRemoteArticleProviderFactory reads
     * these fields, so the tab-feed path works without configuration.
     */
    private var screenScale: Int = 1
    private var displayResolution: IntSize = IntSize(0, 0)
    private var assetsBaseDir: String = ""
    private var fetch: Fetch? = null

    fun configure(
        assetsBaseDir: String,
        displayResolution: IntSize,
        screenScale: Int,
        fetch: Fetch
    ) {
        this.assetsBaseDir = assetsBaseDir
        this.displayResolution = displayResolution
        this.screenScale = screenScale
        this.fetch = fetch
    }

    /**
     * Returns true when the article must be left out. In single-article mode only the uuid match
     * counts, and network state and swipe flags are ignored.
     */
    fun excludeArticlePolicy(
        article: NewsArticle,
        networkStateProvider: NetworkStateProvider,
        singleArticleMode: Boolean,
        uuid: UUID? = null,
    ): Boolean {
        return if (singleArticleMode) {
            // exclude articles not matching with uuid
            article.uuid() != uuid
        } else {
            // Connectivity is queried again on every call, so the result follows the network state
            // at the moment each article is checked.
            val internetOffline = !networkStateProvider.isInternetConnectionAvailable()

            // exclude articles that need an external URL while there is no internet connection
            val onlineAndShouldLoadExternalUrls =
                internetOffline && article.shouldBeLoadedFromExternalUrl()

            // exclude articles that have swiping disabled
            val swipeDisabled = article.swipeDisabled

            // Any one condition is enough. An external-URL article is excluded only while offline,
            // but a contentless article is excluded even when online.
            onlineAndShouldLoadExternalUrls || swipeDisabled || article.isContentless()
        }
    }

    fun updateFactoryForArticles(
        context: Context, singleArticleMode: Boolean, uuid: UUID? = null
    ) {
        // The lambda captures context, so the context stays referenced until the factory is
        // replaced. Tab configurations are read each time the factory is invoked, not now.
        articleProviderFactory = { tabId ->
            newsFullArticleProviderFactory(context, tabId, singleArticleMode, uuid)
        }
    }

    fun updateFactoryForRemoteArticle(article: NewsArticle) {
        // The tab id is ignored, so every tab gets a provider for this one article.
        articleProviderFactory = { _ -> newsFullRemoteArticleProviderFactory(article) }
    }

    fun newsFullArticleProviderFactory(
        context: Context,
        tabId: String?,
        singleArticleMode: Boolean,
        uuid: UUID? = null,
    ): NewsFullArticlesProvider {
        val networkStateProvider = NetworkStateProvider(context)
        // With a tab id, only that tab's configurations are used, or an empty array for an unknown
        // tab. With null, all tabs are flattened together; for example, tabs with 2 and 1
        // configurations give 3 entries.
        val tabsConfiguration =
            if (tabId != null) CurrentTabListHolder.tabsConfiguration[tabId] ?: arrayOf()
            else CurrentTabListHolder.tabsConfiguration.map { it.value.toList() }.flatten().toTypedArray()
        // One NetworkStateProvider is shared by every exclusion check this provider makes.
        return NewsFullArticlesFeedProvider(tabsConfiguration) { article ->
            excludeArticlePolicy(article, networkStateProvider, singleArticleMode, uuid)
        }
    }

    fun newsFullRemoteArticleProviderFactory(article: NewsArticle): NewsFullArticlesProvider {
        // Throws IllegalStateException with this message if configure was never called.
        val fetch = checkNotNull(this.fetch) {
            "NewsArticlesSwiperContentProviderFactoryHolder is not configured"
        }

        // The asset-pack directory is passed as a lambda, so AssetPackHolder is read when
        // FeedAssetDir calls it, not at construction.
        val assetDir = FeedAssetDir(assetsBaseDir, {
            AssetPackHolder.assetPack?.assetsDir
        })
        val downloader = NewsFeedAssetDownloader(
            assetProviderFactory = { articleToDownloadAssetsFor, newsAssetType ->
                val manifest = NewsArticleAssetProvider.manifestFromArticle(
                    article = articleToDownloadAssetsFor,
                    assetType = newsAssetType,
                    screenSize = displayResolution,
                    scale = screenScale
                )
                val articleUuid = articleToDownloadAssetsFor.uuid().toString()
                NewsArticleAssetProvider(
                    manifest = manifest,
                    assetDir = assetDir.assetDirPathForArticle(articleUuid),
                    fetch = fetch
                )
            },
            backgroundExecutor = ExecutorPool.cpuExecutor,
            mainThreadExecutor = ExecutorPool.cpuExecutor
        )

        val downloadCoordinator = NewsFeedAssetsDownloadCoordinator(downloader)
        val remoteArticleProvider = NewsRemoteArticleContentProvider(downloadCoordinator)
        return NewsFullRemoteArticlesProvider(
            listOf(article), remoteArticleProvider, assetDir
        )
    }
}
