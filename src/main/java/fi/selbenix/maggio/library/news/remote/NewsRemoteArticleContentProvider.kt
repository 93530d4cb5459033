/*
 * Lets remote articles fetch their assets through the shared download coordinator, always passing
 * true as its third argument and handing the success flag straight back to the caller. It also
 * keeps the CSS for full HTML content in memory for this instance only.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFeedAssetsDownloadCoordinator

class NewsRemoteArticleContentProvider(
        private val assetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator) : NewsArticleContentProvider {

    override fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, completion: (Boolean) -> Unit) {
        assetsDownloadCoordinator.downloadAssetsForArticle(article, assetType, true) {
            completion.invoke(it)
        }
    }
    /**
     * Null until the setter is called. Each instance keeps its own value.
     */
    private var css: String? = null
    override fun getCssForFullHtmlContent(): String? = css
    override fun setCssForFullHtmlContent(css: String?) { this.css = css }
}
