/*
 * Puts one of two configured JSON values into a template context under a parameter name, choosing
 * by whether privacy policy consent for a given key is granted; fromConfig builds an instance from
 * a config object.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class BoundParameterConsent(
    val name: String,
    val consentKey: String,
    val valueIfConsent: JsonElement,
    val valueIfNoConsent: JsonElement,
) : BoundParameter {
    override fun injectIntoContext(context: MutableMap<String, Any?>, privacyPolicyConsent: PrivacyPolicyConsentInterface) {
        context[name] = when {
            privacyPolicyConsent.hasPrivacyConsentForKey(consentKey) -> valueIfConsent
            else -> valueIfNoConsent
        }
    }

    companion object {
        /**
         * Returns null when parameter, value or any of the three value fields is absent; a present
         * field of the wrong JSON kind makes the as-calls throw instead.
         */
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            val name = jsonObject["parameter"]?.asString ?: return null

            val valueObject = jsonObject["value"]?.asJsonObject ?: return null
            val consentKey = valueObject["consent_key"]?.asString ?: return null
            val valueIfConsent = valueObject["if_consent_given"] ?: return null
            val valueIfNoConsent = valueObject["if_consent_not_given"] ?: return null

            return BoundParameterConsent(name, consentKey, valueIfConsent, valueIfNoConsent)
        }
    }
}
