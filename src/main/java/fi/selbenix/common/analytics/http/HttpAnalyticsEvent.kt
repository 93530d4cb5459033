/*
 * Describes one HTTP request an analytics event sends, as read by Gson, including the consent key
 * it requires, and derives how the body is produced from which body field is set.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName

class HttpAnalyticsEvent {
    var method: String? = null
    var url: String? = null
    var body: String? = null

    @SerializedName("body_json")
    var bodyJson: String? = null

    @SerializedName("body_parameters")
    var bodyParameters: HashMap<String, String>? = null

    @SerializedName("body_url_encoding")
    var bodyUrlEncoding: String? = null

    @SerializedName("required_privacy_policy_consent_key")
    var requiredPrivacyPolicyConsentKey: String? = null

    var headers: HashMap<String, String>? = null

    enum class OutputMode { TEXT, JSON, FORM }

    /**
     * body wins over bodyJson, which wins over bodyParameters; with none set, the mode falls back
     * to TEXT.
     */
    val outputMode: OutputMode
        get() = if (body != null) OutputMode.TEXT
        else if (bodyJson != null) OutputMode.JSON
        else if (bodyParameters != null) OutputMode.FORM else OutputMode.TEXT

    val isBodyUrlEncoded: Boolean
        get() {
            // Only the exact value "none" disables encoding, so a null or any other value counts
            // as encoded.
            return "none" != bodyUrlEncoding
        }

    override fun toString(): String {
        return ("HttpAnalyticsEvent{"
            + "bodyParameters=" + bodyParameters
            + ", method='" + method + '\''
            + ", url='" + url + '\''
            + ", bodyUrlEncoding='" + bodyUrlEncoding + '\''
            + ", headers=" + headers
            + '}')
    }
}
