/*
 * Declares one formatting hook that maps an article to optional display text.
 */
package fi.selbenix.maggio.library.news

/**
 * Formats the date shown for an article in the news lists; null when the article has no date to
 * show.
 */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
