/*
 * Declares the per-article callback; the paywall passes itself and the article's UUID.
 */
package fi.selbenix.maggio.library.paywall

import java.util.UUID

/**
 * Told by [NewsPaywall] when the access state of an article it was registered for may have changed.
 */
interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID)
}
