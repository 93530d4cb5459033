/*
 * Decides whether a tapped URL is a news article link and, if so, opens that article. Each call
 * builds a fresh NewsArticleLinkHandler from the extractor script and the caller's bundle, with
 * openArticle as its callback, and returns the handler's answer. openArticle reads the navigation
 * source and front-tab flag from that same bundle before delegating to the article opener.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import fi.selbenix.common.tryCatch
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener.PageViewEventNavigationSource
import java.net.URL

class NewsLinkTapHandler(
    private val articleOpener: NewsArticleOpener,
    private val articlesLinkIdExtractorJs: String,
) {
    fun conditionallyOpenArticleForURL(
        url: String,
        bundle: Bundle?,
    ): Boolean {
        val newsLinkHandler = NewsArticleLinkHandler(articlesLinkIdExtractorJs, bundle, ::openArticle)
        // When tryCatch gives null, the method returns false and the link handler is never
        // consulted; the empty lambda passed to handleUrl ignores the open result.
        val parsedUrl = tryCatch { URL(url) }
        return parsedUrl?.toString()?.let { newsLinkHandler.handleUrl(it) { } } ?: false
    }

    private fun openArticle(
        articleId: String,
        bundle: Bundle?,
        completion: (boolean: Boolean) -> Unit,
    ) {
        // A missing bundle, a missing key or a value of another type all fall back to ARTICLE.
        val navigationSource =
            (bundle?.getSerializable("navigation_source") as? PageViewEventNavigationSource)
                ?: PageViewEventNavigationSource.ARTICLE

        // Stays true only when there is no bundle; with a bundle lacking the key, getBoolean
        // returns false.
        var isUpdateFrontTab = true
        bundle?.let {
            isUpdateFrontTab = it.getBoolean("update_front_tab")
        }

        articleOpener.openArticleId(
            id = articleId,
            groupId = null,
            navigationSource = navigationSource,
            forceSingleArticle = true,
            updateFrontTab = isUpdateFrontTab,
            completion = completion,
        )
    }
}
