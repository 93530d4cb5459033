/*
 * showPrivacyPolicyIfNeeded calls its completion at once when no choice is needed or another modal
 * is showing. Otherwise it hands the completion to the fragment presenter as the close callback.
 * showPrivacyPolicy shows the prompt on demand, with nothing to run after it. Both go through
 * present, which builds a configured fragment whose close request goes back to the fragment
 * presenter.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

/**
 * Shows the app config's privacy policy prompt, an HTML file of the asset pack, as a modal
 * fragment. The page stores the user's choice and closes itself through MRAID.
 */
internal class PrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val privacyPolicyConsent: PrivacyPolicyConsent,
    private val promptFileName: String
) : PrivacyPolicyPresenterInterface {

    override fun showPrivacyPolicyIfNeeded(completion: () -> Unit) {
        if (!privacyPolicyConsent.needsConsentChoice || fragmentPresenter.isPresentingFragment()) {
            completion()
            return
        }
        // Reached only when a choice is needed and no modal is showing, so a skipped prompt is not
        // recorded as asked.
        privacyPolicyConsent.didAskForConsent()
        present(completion)
    }

    override fun showPrivacyPolicy() {
        present {}
    }

    private fun present(onClose: () -> Unit) {
        // Another modal (or this prompt) is already on screen.
        if (fragmentPresenter.isPresentingFragment()) {
            return
        }
        val fragment = PrivacyPolicyFragment()
        // The lambda captures this fragment, so a close request closes the instance it came from.
        fragment.configure(privacyPolicyConsent, promptFileName) {
            fragmentPresenter.closeFragment(fragment)
        }
        // Set before the fragment is presented, so it is in place before the fragment can close.
        fragmentPresenter.closeCallback = onClose
        fragmentPresenter.presentModalFragment(fragment, PrivacyPolicyFragment.TAG)
    }
}
