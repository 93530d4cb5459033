/*
 * Being a fun interface, it lets Kotlin callers pass a three-argument lambda.
 */
package fi.selbenix.common.privacypolicy

/**
 * Told when the user's privacy policy choice changes.
 */
fun interface PrivacyPolicyConsentListener {
    fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>)
}
