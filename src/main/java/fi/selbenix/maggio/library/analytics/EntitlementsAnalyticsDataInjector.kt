/*
 * Copies entitlement details into LibraryAnalytics' external attributes each time the entitlements
 * listener reports new data. Each of the three attributes is added when its source value is
 * present and removed when it is not. So a null entitlements object, or one missing a field,
 * clears whatever an earlier update had set.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.entitlements.AnalyticsEntitlements
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

class EntitlementsAnalyticsDataInjector : EntitlementsWorkerEntitlementsProvider.EntitlementsAnalyticsDataListener {
    override fun analyticsDataUpdated(entitlements: AnalyticsEntitlements?) {
        val publisherExternalUserProductIdentifiers = entitlements?.publisherExternalUserProductIdentifiers
        if (publisherExternalUserProductIdentifiers != null)
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserProductIdentifiers" to publisherExternalUserProductIdentifiers))
        else
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiers")

        if (publisherExternalUserProductIdentifiers != null) {
            // The identifiers are joined with commas and no spaces, so a list of a and b is stored
            // as "a,b" alongside the list itself under the previous key.
            val identifiersString = publisherExternalUserProductIdentifiers.joinToString(",")
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserProductIdentifiersString" to identifiersString))
        } else
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiersString")

        // Only the "city" entry of the address map is read; no other address entry is sent to
        // analytics.
        val userCity = entitlements?.publisherExternalUserAddress?.get("city")
        if (userCity != null)
            LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserAddressCity" to userCity))
        else
            LibraryAnalytics.removeExternalAttribute("PublisherExternalUserAddressCity")
    }
}
