/*
 * Gson-populated analytics configuration holding HTTP event definitions per event name,
 * consent-gated attribute lists and bound parameters, with lookups that treat a missing array as
 * empty.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

class HttpAnalyticsConfiguration {
    var events: HashMap<String, Array<HttpAnalyticsEvent>>? = null

    @SerializedName("attributes_requiring_privacy_policy_consent_keys")
    var attributesRequiringPrivacyPolicyConsentKeys: Array<ConsentKeyAttributes>? = null

    @SerializedName("bound_parameters")
    var boundParameters: Array<BoundParameter>? = null

    /**
     * Rebuilt on every access; if two entries share a key, toMap keeps the later entry's
     * attributes.
     */
    private val consentKeysMap: Map<String, List<String>>
        get() = attributesRequiringPrivacyPolicyConsentKeys
            ?.map { Pair(it.key, it.attributes) }
            ?.toMap()
            ?: mapOf()

    fun attributesForConsentKey(key: String): List<String> {
        return consentKeysMap[key] ?: emptyList()
    }

    fun getConsentKeys(): List<String> {
        return attributesRequiringPrivacyPolicyConsentKeys?.map {
            it.key
        } ?: emptyList()
    }
}
