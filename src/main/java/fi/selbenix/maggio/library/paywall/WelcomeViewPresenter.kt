/*
 * Decides whether a one-time welcome screen should appear and shows it through a purchase-flow
 * presenter wired to a PurchaseFlowInteractor. The screen is shown only while a shown-once flag in
 * preferences is unset and the paywall does not report full access. Closing the view or restoring
 * purchases sets that flag. A callback supplied by the caller fires when the presented view
 * closes.
 */
package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import android.view.ViewGroup

import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.NewsArticleHttpServer

class WelcomeViewPresenter(
    httpServer: NewsArticleHttpServer,
    htmlProvider: AssetPackHtmlProvider,
    containerView: ViewGroup,
    private val preferences: SharedPreferences,
    purchaseManager: PurchaseManager?,
    paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?
) {

    private var closeCallback: (() -> Unit)? = null
    private val httpServer: NewsArticleHttpServer
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter
    private val welcomeViewInteractor: PurchaseFlowInteractor

    init {
        val viewFile = htmlProvider.welcomeScreenFile
            ?: throw Exception("welcome view file not found")
        this.httpServer = httpServer
        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer,
            htmlProvider,
            viewFile,
            containerView,
            this.paywall,
            paywallIapContext,
            AccessToEverythingString
        )
        welcomeViewInteractor = PurchaseFlowInteractor(
            purchaseFlowViewPresenter,
            purchaseManager,
            paywallIapContext
        ) {
            // On close, the flag is saved first; the pending callback is then fired and cleared so
            // it runs at most once per presentation.
            saveCloseState()
            closeCallback?.invoke()
            closeCallback = null
        }
        // The presenter and the interactor refer to each other, so the listener can only be
        // attached after both exist.
        purchaseFlowViewPresenter.listener = welcomeViewInteractor
    }

    private fun saveCloseState() {
        preferences
            .edit()
            .putBoolean(KEY, true)
            .apply()
    }

    fun needsToShowWelcomeScreen(): Boolean {
        val onceShown = preferences.getBoolean(KEY, false)
        // A null paywall counts as no access, so the screen can still appear.
        val hasAccessToEverything = paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS
        return !onceShown && !hasAccessToEverything
    }

    fun notifyOnRestoredPurchases() {
        // Only the flag is saved here; closeCallback is left untouched.
        purchaseFlowViewPresenter.onRestorePurchases()
        saveCloseState()
    }

    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        // When the screen is not needed, the callback is neither stored nor called.
        if (needsToShowWelcomeScreen()) {
            closeCallback = callback
            purchaseFlowViewPresenter.presentView()
        }
    }

    companion object {
        private const val KEY = "welcome_view_shown_once_key"
    }
}
