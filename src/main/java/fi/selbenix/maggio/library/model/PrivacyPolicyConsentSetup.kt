/*
 * Picks the consent implementation at startup and hands it to the holder. A privacy policy
 * configuration with a prompt yields a PrivacyPolicyConsent built from its version and settings.
 * When no configuration is given, the CMP config goes to externalCmp instead, and its result is
 * registered both as the consent source and as the privacy policy presenter.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder
import fi.selbenix.maggio.library.privacypolicy.externalCmp
import fi.selbenix.maggio.library.ui.PrivacyPolicyPresenterFactory

fun configurePrivacyPolicyConsent(
    privacyPolicyConfiguration: PrivacyPolicyConfiguration?,
    cmpConfig: CmpConfig?,
    context: Context,
    sharedPreferences: SharedPreferences,
    privacyPolicyConsentHolder: PrivacyPolicyConsentHolder
) {
    privacyPolicyConfiguration?.let {
        // Because let is inline, this return leaves configurePrivacyPolicyConsent itself, so a
        // configuration without a prompt sets up nothing and the CMP branch is never tried.
        val privacyPolicyPrompt = it.privacyPolicyPrompt ?: return
        privacyPolicyConsentHolder.setPrivacyPolicyConsent(
            PrivacyPolicyConsent(
                sharedPreferences,
                privacyPolicyPrompt.version,
                it.acceptedKeysByDefault ?: emptyList(),
                it.skipConsentModalOnLaunch ?: false
            )
        )
    } ?: cmpConfig?.let {
        // Set up CMP
        val cmp = externalCmp(
            cmpConfig.provider,
            cmpConfig.providerConfig,
            context,
            CmpPresentationHelperHolder
        )
        // When externalCmp returns null, no consent source or presenter is set.
        if (cmp != null) {
            privacyPolicyConsentHolder.setPrivacyPolicyConsent(cmp)
            PrivacyPolicyPresenterFactory.setPrivacyPolicyPresenter(cmp)
        }
    }
}
