/*
 * Groups news items under a titled section and exposes its articles separately.
 */
package fi.selbenix.maggio.library.news.model

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem

class NewsItemSection(
    val title: String,
    val items: List<NewsItem>,
) {
    /**
     * Computed once on first access; keeps only the NewsArticle entries, in list order.
     */
    val articles: Array<NewsArticle> by lazy {
        items.filterIsInstance<NewsArticle>().toTypedArray()
    }
}
