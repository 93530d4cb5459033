/*
 * Pairs one per-article read that builds the paywall view model with one command that asks for
 * metered access.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel

/**
 * Tells the paywall views what to show for an article, and takes the reader's request to use a
 * free article of the meter on it.
 */
interface PaywallInfoProvider {
    fun paywallViewModel(article: NewsArticle): ViewModel

    fun requestMeteredAccessToArticle(article: NewsArticle)
}
