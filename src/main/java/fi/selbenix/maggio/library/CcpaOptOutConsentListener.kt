/*
 * Records a CCPA opt-out flag in library analytics whenever privacy consent changes.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.event.LibraryAnalytics

class CcpaOptOutConsentListener : PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(
        iabString: String,
        usString: String,
        acceptedKeys: List<String>
    ) {
        // An empty list of accepted keys counts as opting out. The IAB and US strings are not
        // read.
        LibraryAnalytics.addExternalAttributes(
            mapOf(Pair("CCPAOptOut", acceptedKeys.isEmpty()))
        )
    }
}
