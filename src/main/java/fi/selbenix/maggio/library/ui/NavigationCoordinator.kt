/*
 * Startup steps can be chained by passing each IfNeeded call's completion into the next; of all
 * the screens, only the push notification settings screen always appears, because
 * fragmentPresenter is the one presenter that is required.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

/**
 * Presents the library's modal views: privacy policy, welcome view, sign-in and paywall, and the
 * push notification settings. Each presenter is optional; a missing one shows nothing, and its
 * IfNeeded completion runs at once.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val fragmentPresenter: FragmentPresenter
) : PaywallViewPresenter {

    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        val presenter = privacyPolicyPresenter
        if (presenter != null) {
            presenter.showPrivacyPolicyIfNeeded(completion)
        } else {
            completion()
        }
    }

    /**
     * completion runs when the welcome view is closed, or at once when it is not shown.
     */
    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        val presenter = welcomeViewPresenter
        // A missing presenter and one that reports no need both fall through to completion, so the
        // caller's chain carries on either way.
        if (presenter != null && presenter.needsToShowWelcomeScreen()) {
            presenter.opportuneTimeToDisplayWelcomeView(completion)
        } else {
            completion()
        }
    }

    fun showPrivacyPolicyFragment() {
        // There is no completion here, and with no presenter the call does nothing.
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    fun showPushNotificationSettingsUI() {
        // Each call builds a new fragment instance under the same tag.
        fragmentPresenter.presentFragment(PushNotificationSettingsFragment.newInstance(), PUSH_NOTIFICATION_SETTINGS_TAG)
    }

    /**
     * The sign-in view gets the issue, when there is one, as its injection context.
     */
    fun showModalSignInView(entry: CatalogEntry?) {
        // A null entry still creates an InjectionContext, wrapping null.
        signInViewPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContext(entry))
    }

    /**
     * This method checks nothing itself: any needed check is left to the presenter, and with no
     * paywall presenter nothing happens.
     */
    override fun showPaywallViewIfNeeded(entry: CatalogEntry?) {
        paywallViewPresenter?.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContext(entry))
    }

    companion object {
        private const val PUSH_NOTIFICATION_SETTINGS_TAG = "PushNotificationSettings"
    }
}
