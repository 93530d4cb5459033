/*
 * Maps provider ids to ad view providers and builds ad views through them. It also pushes consent
 * strings and the current Context to every registered provider.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

public class AdViewProviderRegistry : PrivacyPolicyConsentListener {

    private val registeredAdProviders: MutableMap<String, AdViewProvider> = mutableMapOf()

    /**
     * Returns null when no provider is registered under that id.
     */
    public fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? =
        registeredAdProviders[adProvider]?.createAdView(adData, width, height)

    override fun onPrivacyPolicyChanged(iabString: String, usString: String, acceptedKeys: List<String>) {
        for (adProvider in registeredAdProviders.values) {
            // acceptedKeys is not forwarded, and only providers registered before this call
            // receive the strings.
            adProvider.iabConsentString = iabString
            adProvider.usPrivacyConsentString = usString
        }
    }

    public fun registerAdProvider(id: String, provider: AdViewProvider) {
        // The first registration for an id wins, and later ones are logged and dropped.
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }

        registeredAdProviders[id] = provider
    }

    public fun updateContext(context: Context?) {
        for (adProvider in registeredAdProviders.values) {
            adProvider.context = context
        }
    }
}
