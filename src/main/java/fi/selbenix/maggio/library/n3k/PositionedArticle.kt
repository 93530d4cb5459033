/*
 * Couples an article item with its layout position and a flag for starting a new row.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean
) {
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel()
}
