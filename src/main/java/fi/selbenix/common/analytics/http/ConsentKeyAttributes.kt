/*
 * Maps one privacy policy consent key to the attribute names that need that consent, as read by
 * Gson.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

data class ConsentKeyAttributes(
    @SerializedName("required_privacy_policy_consent_key")
    val key: String,
    @SerializedName("attributes")
    val attributes: List<String>,
)
