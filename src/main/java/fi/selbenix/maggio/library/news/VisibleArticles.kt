/*
 * Pairs the currently visible articles with those newly visible since the previous check.
 */
package fi.selbenix.maggio.library.news

internal data class VisibleArticles(
    val visible: Collection<NewsArticle>,
    val new: Collection<NewsArticle>
)
