/*
 * Singleton that reads and writes purchase descriptions on a UserProfile given to configure; until
 * then, reads return null and writes are dropped.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

object UserProfilePurchasedProductsGateway : PurchasedProductsGateway {

    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        // A later call replaces the profile for all callers.
        UserProfilePurchasedProductsGateway.userProfile = userProfile
    }

    fun isConfigured() = userProfile != null

    override fun getPurchasedProducts() = userProfile?.inAppPurchaseDescriptions

    override fun setPurchasedProducts(inAppPurchaseDescriptions: InAppPurchaseDescriptions?) {
        userProfile?.inAppPurchaseDescriptions = inAppPurchaseDescriptions
    }
}
