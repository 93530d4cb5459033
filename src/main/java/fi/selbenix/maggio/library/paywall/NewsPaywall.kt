/*
 * Decides, for each news article, whether the reader may open it, and tells registered listeners
 * when that answer may have changed. accessStateForArticle checks several sources in a fixed
 * order: free flags first, then article and global entitlements, then access to everything, and
 * finally the metered paywall kept by NewsPaywallMeter. Listeners are notified when the access
 * provider reports new information, when the meter's period rolls over, when a free article is
 * used up and when the meter is reset. Article listeners are keyed by article UUID, and state
 * listeners hear about every change.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.news.NewsArticle
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Register state and article listeners to be notified of access state changes.
 * [NewsPaywall] is the source of truth about what can be accessed at any moment.
 */
class NewsPaywall(
    val meter: NewsPaywallMeter,
    val accessInformationProvider: IssueAccessInformationProvider,
    val newsGlobalAccessEntitlements: List<String>?
) : IssueAccessInformationProvider.Listener {

    // region Listener
    val articleListeners = mutableMapOf<UUID, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    val stateListeners = mutableSetOf<WeakReference<NewsPaywallStateListener>>()

    /**
     * Subscribes to access-information updates and hooks the meter's period change, so that at
     * each new period every article listener and state listener is told to re-read its state.
     */
    init {
        accessInformationProvider.addAccessInformationUpdatesListener(this)
        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: UUID) {
        // Reuses the existing set for this UUID or starts a new one, so several listeners may
        // watch the same article.
        val listeners = articleListeners[article] ?: mutableSetOf()
        listeners.add(WeakReference(listener))
        articleListeners[article] = listeners
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(listener))
    }

    /**
     * Walks every UUID that has had a listener registered, so a global change reaches each
     * article's listeners.
     */
    private fun notifyAllListenersOfChangedArticleStates() {
        for (uuid in articleListeners.keys) {
            notifyDidChangeAccessState(uuid)
        }
    }

    private fun notifyAllStateListenersDidChangeState() {
        for (listener in stateListeners) {
            listener.get()?.newsPaywallDidChangeState(this)
        }
    }

    private fun notifyDidChangeAccessState(article: UUID) {
        val listeners = articleListeners[article]
        if (listeners != null) {
            for (listener in listeners) {
                listener.get()?.newsPaywallDidChangeAccessState(this, article)
            }
        }
    }
    // endregion Listener

    // region Access State
    fun accessStateForArticle(article: NewsArticle): NewsArticleAccessState {
        // An article marked for free full access in its feed config, or flagged FREE for the
        // metered paywall, is open regardless of entitlements or meter state.
        val newsFeedAccessConfig = article.newsFeedAccessConfig
        if (newsFeedAccessConfig != null && newsFeedAccessConfig.freeFullArticleAccess ||
            article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.FREE) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        val accessThroughEntitlementsState = hasAccessThroughEntitlements(article)
        if (accessThroughEntitlementsState == NewsArticleAccessState.HAS_ACCESS) {
            return accessThroughEntitlementsState
        }

        if (accessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
            return NewsArticleAccessState.HAS_ACCESS
        } else {
            // Without access to everything, a NO_ACCESS article is never offered through the
            // meter; it needs premium access.
            if (article.getMeteredPaywallAccess() == NewsArticle.MeteredPaywallAccess.NO_ACCESS) {
                return NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
            }

            return accessStateWithMeteredPaywall(article)
        }
    }

    private fun accessStateWithMeteredPaywall(article: NewsArticle): NewsArticleAccessState {
        // An article already used from the meter this period stays open even after the quota is
        // full. Checking the full quota first would shut readers out of articles they already
        // spent a free read on.
        if (meter.hasAccessTo(article.uuid())) {
            return NewsArticleAccessState.HAS_ACCESS
        }

        if (meter.areAllFreeArticlesUsed) {
            return NewsArticleAccessState.METERED_PAYWALL_FULL
        }

        // Only METERED articles reach this point, because accessStateForArticle returns earlier
        // for FREE and NO_ACCESS; they become openable by spending a free read.
        return when (article.getMeteredPaywallAccess()) {
            NewsArticle.MeteredPaywallAccess.METERED -> NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
            NewsArticle.MeteredPaywallAccess.NO_ACCESS -> NewsArticleAccessState.NO_ACCESS
            NewsArticle.MeteredPaywallAccess.FREE -> NewsArticleAccessState.HAS_ACCESS
        }
    }

    /**
     * Maps the access state to a short token: a null article gives "unknown", both metered states
     * collapse to "metered", and NO_ACCESS and NEEDS_PREMIUM_ACCESS both give "no_access".
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): String {
        if (article == null) {
            return "unknown"
        }
        return when (accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN -> "unknown"
            NewsArticleAccessState.NO_ACCESS, NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> "no_access"
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL, NewsArticleAccessState.METERED_PAYWALL_FULL -> "metered"
            NewsArticleAccessState.HAS_ACCESS -> "access"
        }
    }
    // endregion Access State

    // region Payment State
    fun hasAccessThroughEntitlements(article: NewsArticle): NewsArticleAccessState {
        // Returns HAS_ACCESS at the first article-specific entitlement that grants product access,
        // then tries the global news entitlements. When both lists are absent or nothing matches,
        // the result is NO_ACCESS.
        val newsFeedAccessConfig = article.newsFeedAccessConfig
        if (newsFeedAccessConfig != null) {
            val entitlements = newsFeedAccessConfig.accessEntitlements
            if (entitlements != null) {
                for (entitlement in entitlements) {
                    if (accessInformationProvider.accessToProduct(entitlement) == IssueAccess.HAS_ACCESS) {
                        return NewsArticleAccessState.HAS_ACCESS
                    }
                }
            }
        }

        newsGlobalAccessEntitlements?.let { globalEntitlements ->
            for (entitlement in globalEntitlements) {
                if (accessInformationProvider.accessToProduct(entitlement) == IssueAccess.HAS_ACCESS) {
                    return NewsArticleAccessState.HAS_ACCESS
                }
            }
        }

        return NewsArticleAccessState.NO_ACCESS
    }

    fun hasAccessToEverything(): IssueAccess {
        return accessInformationProvider.accessToEverything()
    }

    /**
     * New entitlement information can change any article's state, so all article and state
     * listeners are notified.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {

    }
    // endregion Payment State

    // region Meter State
    fun paymeterConsumedByArticle(article: NewsArticle): Boolean {
        return meter.hasAccessTo(article.uuid())
    }

    fun requestMeteredAccessToArticle(article: NewsArticle) {
        // Acts only when the article is currently reachable through the meter; open, full and
        // premium-only articles are left untouched.
        if (accessStateForArticle(article) == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
            if (meter.areAllFreeArticlesUsed) {
                Log.debug("Trying to get request access for article when metered paywall is full: $article")
                return
            }
            meter.useFreeArticle(article.uuid())
            // Using the last free read turns every other metered article into
            // METERED_PAYWALL_FULL, which is why all article listeners are notified in that case.
            if (meter.areAllFreeArticlesUsed) {
                // meter reached and all state can be changed
                notifyAllListenersOfChangedArticleStates()
            } else {
                // only this article changed
                notifyDidChangeAccessState(article.uuid())
            }
            notifyAllStateListenersDidChangeState()
        }
    }

    val numberOfRemainingFreeArticles: Int
        get() {
            return meter.numberOfRemainingFreeArticles()
        }

    val numberOfUsedFreeArticles: Int
        get() {
            return meter.numberOfUsedFreeArticles()
        }

    val remainingFreeArticlesStateText: String
        get() {
            return meter.remainingFreeArticlesStateText
        }

    val numberOfFreeArticlesForPeriod: Int
        get() {
            return meter.freeArticlesPerPeriod
        }

    val getAccessText: String?
        get() {
            return meter.getAccessText
        }

    /**
     * Clears the stored usage and notifies everyone, since any metered article may become
     * available again.
     */
    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }
    // endregion Meter State
}
