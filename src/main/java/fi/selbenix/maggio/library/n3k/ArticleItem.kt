/*
 * Pairs an article's position info with its display item and exposes the article UUID.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem
) {
    val articleId: UUID
        get() {
            return articleInfo.article.uuid()
        }
}
