/*
 * Formats a news article's date line, showing the update date next to the publication date when
 * they differ.
 */
package fi.selbenix.maggio.library.news

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder

internal class NewsArticleDateFormatter(val dateFormatter: DateFormatter): NewsArticleDateFormatting {

    /**
     * The locale context is read once, when the formatter is built.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    override fun formatDate(article: NewsArticle): String? {
        val formattedDate = dateFormatter.getFormattedDate(article.date)
        val formattedUpdateDate = dateFormatter.getFormattedDate(article.updatedDate)

        // The dates are compared after formatting, so an update that formats to the same text is
        // hidden. If either date fails to format, only formattedDate is returned, and it may be
        // null.
        return if (formattedDate != null && formattedUpdateDate != null && formattedDate != formattedUpdateDate) {
            localeContext.getString(R.string.ui_article_news_updated_data_placeholder, formattedDate, formattedUpdateDate)
        } else {
            formattedDate
        }
    }
}
