/*
 * Once a presenter is registered through setPrivacyPolicyPresenter, it is returned for every call
 * after that, because this object keeps it in a field that is never cleared. Without one, each
 * call builds a new PrivacyPolicyPresenter from the config's prompt file and the held consent. It
 * returns null when either of these is missing.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder

/**
 * Chooses how the privacy policy is presented. An external consent platform set up from the app
 * config presents its own UI; otherwise the config's privacy policy prompt is shown by
 * PrivacyPolicyPresenter. Without either there is nothing to present.
 */
object PrivacyPolicyPresenterFactory {
    private var externalPresenter: PrivacyPolicyPresenterInterface? = null

    fun setPrivacyPolicyPresenter(presenter: PrivacyPolicyPresenterInterface) {
        externalPresenter = presenter
    }

    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter, appConfig: AppConfig?): PrivacyPolicyPresenterInterface? {
        externalPresenter?.let { return it }

        val prompt = appConfig?.privacyPolicyConfiguration?.privacyPolicyPrompt ?: return null
        // The held consent must be this library's PrivacyPolicyConsent; any other implementation
        // yields no presenter.
        val consent = PrivacyPolicyConsentHolder.privacyPolicyConsent as? PrivacyPolicyConsent ?: return null
        return PrivacyPolicyPresenter(fragmentPresenter, consent, prompt.fileName)
    }
}
