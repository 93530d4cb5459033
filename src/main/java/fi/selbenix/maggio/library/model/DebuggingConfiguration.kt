/*
 * Gson maps the key appdata_networking_analytics onto this debug flag.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class DebuggingConfiguration(
    @SerializedName(value = "appdata_networking_analytics")
    val enableAppdataNetworkingAnalytics: Boolean
)
