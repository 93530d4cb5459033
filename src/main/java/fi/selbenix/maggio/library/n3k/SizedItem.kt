/*
 * Wraps the three kinds of sized layout items in one sealed type so callers can read shared
 * properties without matching each case. displayItem delegates to the wrapped item, and article is
 * non-null only for Article. Titles and banner ads count as first in their group and never as
 * inside a carousel.
 */
package fi.selbenix.maggio.library.n3k

sealed class SizedItem {

    val displayItem: DisplayItem
        get() = when (val item = this) {
            is Article -> item.item.displayItem
            is Title -> item.item.displayItem
            is BannerAd -> item.item.displayItem
        }

    data class Article (val item: ArticleItem) : SizedItem()

    data class Title (val item: TitleItem) : SizedItem()

    data class BannerAd (val item: BannerAdItem) : SizedItem()

    val article: ArticleItem?
        get() {
        return (this as? Article)?.item
    }

    val isFirstInGroup: Boolean
        get() = when (val item = this) {
            is Article -> item.item.articleInfo.isFirstInGroup
            is Title -> true
            is BannerAd -> true
        }

    val isInsideCarousel: Boolean
        get() {
            val article = (this as? Article)?.item
            return article?.articleInfo?.isInsideCarousel() ?: false
        }
}
