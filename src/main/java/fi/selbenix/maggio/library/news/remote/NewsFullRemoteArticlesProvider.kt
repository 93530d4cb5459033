/*
 * Serves a fixed list of remotely fetched articles to readers that expect a full-articles
 * provider. Every article shares the same content provider and asset directory, whatever UUID is
 * asked for. There are no tab ids and no sections, so any table of contents built from this
 * provider is empty.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.maggio.library.news.FeedAssetDir
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFullArticlesProvider
import fi.selbenix.maggio.library.news.TocViewEntry
import java.util.UUID

class NewsFullRemoteArticlesProvider(
        override val articles: List<NewsArticle>,
        private val contentProvider: NewsRemoteArticleContentProvider,
        private val feedAssetDir: FeedAssetDir) : NewsFullArticlesProvider {

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null
    }

    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider {
        return contentProvider
    }

    override fun articleForUuid(uuid: UUID): NewsArticle? {
        // Linear scan of the list. It returns the first article whose uuid matches, or null if
        // none does.
        return articles.find { it.uuid() == uuid }
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir {
        return feedAssetDir
    }

    override val sections: List<TocViewEntry> = listOf()
}
