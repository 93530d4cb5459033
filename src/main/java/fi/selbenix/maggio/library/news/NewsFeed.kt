/*
 * Wraps a feed's mixed item array and derives typed views of it lazily. Each view is computed once
 * on first access and cached, so later changes to the items array do not show up in it.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

public class NewsFeed(
    @SerializedName("articles")
    public val items: Array<NewsItem>? = null,
    public val configuration: FeedConfiguration? = null,
    public val title: String? = null,
    public var contentFilePath: String? = null
) {

    public val articles: Array<NewsArticle>? by lazy {
        items?.filterIsInstance(NewsArticle::class.java)?.toTypedArray()
    }

    public val bannerAds: Array<NewsBannerAd>? by lazy {
        items?.filterIsInstance(NewsBannerAd::class.java)?.toTypedArray()
    }

    /**
     * Keeps every banner ad but drops articles whose list layout style is NONE. Items of any other
     * type are excluded.
     */
    public val visibleItems: Array<NewsItem>? by lazy {
        items?.filter {
            it is NewsBannerAd || (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE)
        }?.toTypedArray()
    }
}
