/*
 * Gson maps the JSON keys title and text onto these two strings.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class NoNewsAccessPaywallConfiguration(
    @SerializedName(value = "title")
    val title: String,
    @SerializedName(value = "text")
    val text: String
)
