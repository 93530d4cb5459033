/*
 * Runs article asset downloads on a background executor and reports results on a main-thread
 * executor. Each fetch builds a provider from the factory for the article and asset type. When it
 * finishes, the article's attempt flag is set and then the optional completion is called, both on
 * the main-thread executor. Articles without downloadable assets skip the provider and report
 * success.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

public class NewsFeedAssetDownloader(
    private val assetProviderFactory: (NewsArticle, NewsArticleAssetType) -> NewsArticleAssetProvider,
    public var backgroundExecutor: Executor,
    private val mainThreadExecutor: Executor
) {
    /**
     * Only ASSETS and PHOTOS_REQUIRED_BY_HTML have flags, and any other type leaves the article
     * unchanged. The flag records an attempt, so it is set even when the download fails.
     */
    private fun updateArticle(forArticle: NewsArticle, forAssetType: NewsArticleAssetType) {
        when (forAssetType) {
            NewsArticleAssetType.ASSETS -> {
                forArticle.assetsTriedToDownload = true
            }
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> {
                forArticle.requiredImagesForHtmlTriedToDownload = true
            }
            else -> {}
        }
    }

    /**
     * Queues all ASSETS first, then all HTML-required photos, then gallery photos, with none
     * prioritized. With a first-in-first-out executor, the earlier types start first.
     */
    public fun downloadAllAssets(articles: Array<NewsArticle>?) {
        if (articles == null) {
            return
        }

        for (article in articles) {
            fetchAssetsForArticle(article, NewsArticleAssetType.ASSETS, false, null)
        }
        for (article in articles) {
            fetchAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false, null)
        }
        for (article in articles) {
            fetchAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS, false, null)
        }
    }

    public fun fetchAssetsForArticle(
        forArticle: NewsArticle,
        forAssetType: NewsArticleAssetType,
        prioritized: Boolean,
        completion: ((success: Boolean) -> Unit)?
    ) {
        backgroundExecutor.execute {
            if (forArticle.hasDownloadableAssets()) {
                val assetProvider = assetProviderFactory(forArticle, forAssetType)
                assetProvider.fetchAssets(prioritized) { isSuccessful ->
                    mainThreadExecutor.execute {
                        updateArticle(forArticle, forAssetType)
                        completion?.invoke(isSuccessful)
                    }
                }
            } else {
                mainThreadExecutor.execute {
                    updateArticle(forArticle, forAssetType)
                    completion?.invoke(true)
                }
            }
        }
    }
}
