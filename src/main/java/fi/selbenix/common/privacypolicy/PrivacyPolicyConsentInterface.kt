package fi.selbenix.common.privacypolicy

/**
 * The user's privacy policy consent: the accepted keys and the consent strings passed on to
 * analytics and ads.
 */
interface PrivacyPolicyConsentInterface {
    fun addListener(listener: PrivacyPolicyConsentListener)

    fun hasPrivacyConsentForKey(key: String): Boolean

    fun getAcceptedKeys(): List<String>

    fun getAnalyticsPrivacyPolicyConsentString(): String

    fun getIabString(): String

    fun getUsString(): String
}
