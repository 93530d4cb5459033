/*
 * Decides which paywall presentation an article gets. The decision starts from the paywall's
 * access state for the article, then fills in texts from the paywall and HTML files from the asset
 * pack provider. Each call reads the paywall's state again, so the result reflects its state at
 * the moment of the call. When no paywall is configured, nothing is blocked.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall

class ViewModelProvider(private val paywall: NewsPaywall?, private val paywallHtmlProvider: AssetPackHtmlProvider) {

    /**
     * Read once when the provider is built from the shared holder, and used only for the fallback
     * button title.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun viewModel(article: NewsArticle): ViewModel {
        // Without a paywall the article is shown plainly, and the free-story count is reported as
        // 0 rather than read from anywhere.
        val nonNullPaywall = paywall ?: return ViewModel(
                ViewModel.State.NONE,
                freeStoriesLeft = 0)

        // The paywall's own get-access label wins. The localized string resource is used only when
        // the paywall supplies none. It is computed on every call, even for states that never show
        // it.
        val GET_ACCESS_TEXT = nonNullPaywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        return when (nonNullPaywall.accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN -> ViewModel(
                    ViewModel.State.NONE,
                    freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
            )
            NewsArticleAccessState.NO_ACCESS -> ViewModel(
                    if (paywallHtmlProvider.paywallOverlayFile == null) ViewModel.State.NONE else ViewModel.State.PAYWALL_OVERLAY,
                    paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                    freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
            )
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> ViewModel(
                    ViewModel.State.METER_OVERLAY,
                    nonNullPaywall.remainingFreeArticlesStateText,
                    GET_ACCESS_TEXT,
                    meterOverlayFile = paywallHtmlProvider.meteredArticleOverlayFile,
                    freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
            )
            NewsArticleAccessState.METERED_PAYWALL_FULL -> ViewModel(
                    if (paywallHtmlProvider.paywallOverlayFile == null) ViewModel.State.PAYWALL else ViewModel.State.PAYWALL_OVERLAY,
                    nonNullPaywall.remainingFreeArticlesStateText,
                    GET_ACCESS_TEXT,
                    meterOverlayFile = paywallHtmlProvider.paywallScreenFile,
                    paywallFile = if (paywallHtmlProvider.paywallOverlayFile == null) paywallHtmlProvider.paywallScreenFile else null,
                    paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                    freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
            )
            NewsArticleAccessState.HAS_ACCESS -> {
                // Access granted through a full-access check or an entitlement shows nothing
                // extra. Any other granted access keeps a meter strip visible, with the
                // remaining-free text and the get-access label.
                if (nonNullPaywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS ||
                        nonNullPaywall.hasAccessThroughEntitlements(article) == NewsArticleAccessState.HAS_ACCESS) {
                    ViewModel(
                            ViewModel.State.NONE,
                            freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
                    )
                } else {
                    ViewModel(
                            ViewModel.State.METER_STRIP,
                            nonNullPaywall.remainingFreeArticlesStateText,
                            GET_ACCESS_TEXT,
                            freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
                    )
                }
            }
            // Premium-only articles always get the full paywall screen, even if the screen file is
            // null.
            NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> ViewModel(
                    ViewModel.State.PAYWALL,
                    paywallFile = paywallHtmlProvider.paywallScreenFile,
                    freeStoriesLeft = nonNullPaywall.numberOfRemainingFreeArticles
            )
        }
    }
}
