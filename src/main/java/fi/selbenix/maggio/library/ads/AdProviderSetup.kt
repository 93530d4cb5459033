/*
 * Registers banner ad providers and then pushes the current privacy consent into the shared
 * registry. RichieAdViewProvider goes in under the id richie. It is followed by providers built by
 * reflection from class names in a string array resource, each given the app config's ad provider
 * string. Consent comes from the consent interface when present, and the registry then also
 * listens for later changes. Without that interface, empty values are pushed. Every registry call
 * is skipped when the holder's registry is null.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.maggio.library.io.model.AppConfig

internal fun configureBannerAdProviders(
    appConfig: AppConfig?,
    privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    context: Context
) {
    val adProviderConfig = appConfig?.adProviderConfig

    // Runs before consent is pushed, so the providers registered here get it.
    setupBannerAdProviders(context, adProviderConfig)

    if (privacyPolicyConsentInterface != null) {
        AdViewProviderRegistryHolder.adViewProviderRegistry?.let {
            it.onPrivacyPolicyChanged(
                privacyPolicyConsentInterface.getIabString(),
                privacyPolicyConsentInterface.getUsString(),
                privacyPolicyConsentInterface.getAcceptedKeys()
            )
            privacyPolicyConsentInterface.addListener(it)
        }
    } else {
        AdViewProviderRegistryHolder.adViewProviderRegistry?.let {
            it.onPrivacyPolicyChanged("", "", emptyList())
        }
    }
}

internal fun setupBannerAdProviders(
    context: Context,
    adProviderConfig: String?
) {
    val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry

    // Because richie is registered first, a reflected provider whose id is richie is refused by
    // the duplicate check.
    adViewProviderRegistry?.registerAdProvider("richie", RichieAdViewProvider(AdManagerHolder.adManager()))

    val adProviderNames = context.resources.getStringArray(R.array.m_ad_view_providers)
    val adProviders = createAdProviders(adProviderNames, adProviderConfig)
    for (adProvider in adProviders) {
        adViewProviderRegistry?.registerAdProvider(adProvider.id, adProvider)
    }
}

private fun createAdProviders(
    adProviderNames: Array<String>,
    adProviderConfig: String?
): List<AdViewProvider> {
    val adProviders = mutableListOf<AdViewProvider>()

    for (name in adProviderNames) {
        try {
            val clazz = Class.forName(name)
            val constructor = clazz.getConstructor(String::class.java)
            // Each class needs a public constructor taking one String, and a null config is passed
            // through as null.
            adProviders.add(constructor.newInstance(adProviderConfig) as AdViewProvider)
        } catch (e: Exception) {
            // A missing or mismatched class is logged and skipped, so one bad entry doesn't stop
            // the rest.
            Log.error(e)
        }
    }
    return adProviders
}
