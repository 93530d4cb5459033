/*
 * Wraps a positioned article, section title or banner ad as one list entry. article gives the
 * article only for Article entries, and positionedItem gives the laid-out item for any kind.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()
    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()

    val article: PositionedArticle? get() = (this as? Article)?.positionedArticle

    val positionedItem: PositionedItem get() = when (this) {
        is Article -> positionedArticle.positionedItem
        is SectionTitle -> title.positionedItem
        is BannerAd -> bannerAd.positionedItem
    }
}
