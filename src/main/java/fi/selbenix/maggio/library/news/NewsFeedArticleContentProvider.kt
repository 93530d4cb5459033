/*
 * Serves article content for a feed provider by keeping CSS in memory and routing asset downloads
 * to the provider's coordinator, always as prioritized requests.
 */
package fi.selbenix.maggio.library.news

public class NewsFeedArticleContentProvider(
    private val feedProvider: NewsFeedProvider
) : NewsArticleContentProvider {
    private var css: String? = null
    override fun getCssForFullHtmlContent(): String? = css
    override fun setCssForFullHtmlContent(css: String?) { this.css = css }

    override fun downloadAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        completion: (success: Boolean) -> Unit
    ) {
        val coordinator = feedProvider.newsFeedAssetsDownloadCoordinator
        if (coordinator != null) {
            coordinator.downloadAssetsForArticle(article, assetType, true) { completion(it) }
        } else {
            // With no coordinator, nothing is downloaded, yet the caller still gets success.
            completion(true)
        }
    }
}
