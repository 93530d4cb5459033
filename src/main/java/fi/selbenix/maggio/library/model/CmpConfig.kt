/*
 * Parses a JSON object whose first key names the consent provider and whose value object holds the
 * UI titles. Any missing piece or parse failure yields null instead of a config.
 */
package fi.selbenix.maggio.library.model

import org.json.JSONObject

data class CmpConfig(
    val provider: String,
    val uiConfig: PrivacyPolicyChangeConsentUIConfig,
    val providerConfig: String
) {
    companion object {
        fun fromConfig(configString: String?): CmpConfig? {
            return try {
                val config = JSONObject(configString)
                val keys = config.keys()
                // An empty object gives null, and any keys after the first are ignored.
                if (!keys.hasNext()) return null

                val key = keys.next()
                if (key.isNullOrBlank()) return null

                val providerConfigJson = config.getJSONObject(key)
                // The whole provider object, titles included, is kept as JSON text.
                val providerConfig = providerConfigJson.toString()
                val title = providerConfigJson.optString("title", null) ?: return null
                val changeButtonTitle = providerConfigJson.optString("change_button_title", null)
                    ?: return null
                CmpConfig(
                    provider = key,
                    uiConfig = PrivacyPolicyChangeConsentUIConfig(
                        title = title,
                        changeButtonTitle = changeButtonTitle
                    ),
                    providerConfig = providerConfig
                )
            } catch (e: Exception) {
                // Catches null or invalid input and non-object provider values.
                null
            }
        }
    }
}
