/*
 * Gson-mapped root of the paywall settings: it groups the display configuration, the news meter
 * settings and the optional in-app products, each read from its own JSON key.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.paywall.NewsPaywallMeterConfig

data class PaywallConfiguration(
    @SerializedName("display_config") val paywallDisplayConfiguration: PaywallDisplayConfiguration,
    @SerializedName("meter") val newsPaywallMeterConfig: NewsPaywallMeterConfig,
    @SerializedName("iap_products") val iapProducts: IapProducts?,
)
