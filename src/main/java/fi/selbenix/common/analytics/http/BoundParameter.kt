/*
 * Implementations write into the mutable context map; the consent is passed in so that the written
 * value can depend on the user's choice.
 */
package fi.selbenix.common.analytics.http

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * A template parameter whose value is put into an analytics event's context when the event is sent.
 */
interface BoundParameter {
    fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface)
}
