/*
 * Gson model of an alert with a title, buttons, an optional identifier, version limit and
 * modification time. The nag type is kept as raw text and turned into an enum again on every read
 * of nagType.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL
import java.util.Date

data class AlertDescription (
    @SerializedName("title") val title: String,
    @SerializedName("buttons") val buttons: List<Button>,
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("max_version") val maxVersion: Int?,
    @SerializedName("nag_type") private val _nagType: String,
    @SerializedName("modified") val modified: Date?
) {
    data class Button(
        @SerializedName("title") val title: String,
        @SerializedName("actionURL") val actionUrl: URL?
    )

    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {
            /**
             * Only the exact lowercase strings match. Any other value, including different case,
             * is logged as a warning and treated as ONCE.
             */
            fun fromString(string: String) = when (string) {
                "always" -> ALWAYS
                "always_quit" -> ALWAYS_QUIT
                "once" -> ONCE
                else -> { Log.warn { "unknown nag type: $string" }; ONCE }
            }
        }
    }

    val nagType: NagType
        get() = NagType.fromString(_nagType)
}
