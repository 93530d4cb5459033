/*
 * Gson-mapped holder for the paywall shown to readers who lack news access.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

data class PaywallDisplayConfiguration(
    @SerializedName("no_news_access_paywall")
    val noNewsAccessPaywallConfiguration: NoNewsAccessPaywallConfiguration,
)
