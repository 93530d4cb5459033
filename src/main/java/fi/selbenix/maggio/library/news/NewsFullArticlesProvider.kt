/*
 * Exposes the swipeable article list and its section entries, plus per-article lookups keyed by
 * UUID or article; every lookup result is nullable, so callers must handle an article the provider
 * cannot answer for.
 */
package fi.selbenix.maggio.library.news

import java.util.UUID

/**
 * The articles that can be swiped through in the article view, with their content, asset
 * directories and table of contents.
 */
interface NewsFullArticlesProvider {
    val articles: List<NewsArticle>

    val sections: List<TocViewEntry>

    fun articleForUuid(uuid: UUID): NewsArticle?

    fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider?

    fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir?

    fun tabIdForArticle(article: NewsArticle): String?
}
