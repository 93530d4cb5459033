/*
 * Keeps four in-app purchase attributes in LibraryAnalytics in step with the provider's current
 * subscription product: receipt, purchase token, order identifier and original purchase date.
 * Construction registers this object for access-information updates and then syncs once. Every
 * later successful update syncs again, while a failed update leaves the attributes as they were.
 * With a null provider, no listener is registered and no attribute is ever set or removed.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import java.util.Date

/**
* Listens to rights and entitlements data, extracts information about the app subscription and injects it to analytics
**/

class IapAnalyticsInjector(private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider?) : IssueAccessInformationProvider.Listener{

    init {
        iapVerifyEntitlementsProvider?.addAccessInformationUpdatesListener(this)
        // Syncing here means the attributes reflect the current subscription at once, rather than
        // only after the first update callback.
        updateIapInformationInAnalytics()
    }

    private fun injectIapInformation(receipt: String?, purchaseToken: String?, orderIdentifier: String?, originalPurchaseDate: Date) {
        // The date is sent as an RFC 3339 string. Receipt, token and order id may be null and go
        // into the map as null values.
        val originalPurchaseDateString = DateFormatProvider.formatRFC3339(originalPurchaseDate)
        val iapInformationDictionary = mapOf(
                "Receipt" to receipt,
                "PurchaseToken" to purchaseToken,
                "OrderIdentifier" to orderIdentifier,
                "OriginalPurchaseDate" to originalPurchaseDateString)
        LibraryAnalytics.addExternalAttributes(iapInformationDictionary)
    }

    private fun removeIapInformation() {
        // These keys must match the ones written in injectIapInformation, or values from an ended
        // subscription would stay attached to later events.
        val keysToRemove = arrayListOf("Receipt","PurchaseToken","OrderIdentifier","OriginalPurchaseDate")
        for(key in keysToRemove) {
            LibraryAnalytics.removeExternalAttribute(key)
        }
    }

    private fun updateIapInformationInAnalytics() {
        if (iapVerifyEntitlementsProvider == null) return
        val subscriptionInfo = iapVerifyEntitlementsProvider.currentSubscriptionProduct()
        // A null product means there is no current subscription, so all four attributes are
        // cleared instead of being kept from an earlier one.
        if(subscriptionInfo != null) {
            injectIapInformation(subscriptionInfo.receipt, subscriptionInfo.purchaseToken, subscriptionInfo.orderId, subscriptionInfo.originalPurchaseDate)
        }
        else {
            removeIapInformation()
        }
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        updateIapInformationInAnalytics()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        // Failures leave the current analytics attributes unchanged
    }


}
