/*
 * Listens to PurchaseManager events and tracks three things: the product currently being
 * purchased, the single and subscription product lists received, and the purchases from the latest
 * restore. Completed purchases and restores first go through updateEntitlementsWithPurchases. That
 * method stores the purchases in the profile gateway and verifies entitlements, and only its
 * callback writes analytics and fires callbacks. onStartPurchase must come before a cancel,
 * failure or success so that productBeingPurchased is set, and each of those outcomes clears it.
 * productForIdentifier supplies prices to PaywallHtmlContext.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics

class PaywallIapContext(
    private val restoreIsTriggeredByUser: () -> Boolean,
    private val onRestoreSubscriptionCallback: (
        (
            restoredPurchases: InAppPurchaseDescriptions?,
            isFirst: Boolean
        ) -> Unit
    )? = null
) : PurchaseManager.Events {

    /**
     * Notified with the identifier of a product whose purchase was canceled or failed.
     */
    interface PurchaseErrorListener {
        fun onPurchaseError(identifier: String)
    }

    /**
     * Set from the gateway when a restore starts, and replaced by the restored purchases once
     * entitlements have been verified.
     */
    private var currentProducts: InAppPurchaseDescriptions? = null
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
    var purchaseErrorListener: PurchaseErrorListener? = null
    /**
     * Set by onStartPurchase and cleared by each purchase outcome. Null means no purchase is being
     * tracked.
     */
    private var productBeingPurchased: InAppBillingProduct? = null
    /**
     * Both product lists stay null until their first delivery, and checkProductsUpdated waits
     * until both have arrived.
     */
    private var singleProducts: List<InAppBillingProduct>? = null
    private var subscriptionProducts: ArrayList<InAppBillingProduct>? = null
    var onUpdateIapProductsCallback: (() -> Unit)? = null
    /**
     * Resolved once, at construction, so configuring the holder later does not affect an existing
     * instance.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? =
        if (IapVerifyEntitlementsProviderHolder.isConfigured) {
            IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
        } else {
            null
        }
    private val userProfilePurchasedProductsGateway: UserProfilePurchasedProductsGateway? =
        if (UserProfilePurchasedProductsGateway.isConfigured()) {
            UserProfilePurchasedProductsGateway
        } else {
            null
        }

    private fun analyticsPurchaseBegan(product: InAppBillingProduct) {
        val event = createIapProductEvent("IAP Purchase Began", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseCanceled(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Cancelled", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseFailed(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Failed", product)
        LibraryAnalytics.write(event)
    }

    private fun analyticsPurchaseSucceeded(product: InAppBillingProduct) {
        val event = createIapProductEvent("Purchase Successful", product)
        LibraryAnalytics.write(event)
    }

    private fun checkProductsUpdated() {
        // After both lists have arrived once, any later delivery of either list fires the callback
        // again.
        if (singleProducts != null && subscriptionProducts != null) {
            onUpdateIapProductsCallback?.invoke()
        }
    }

    /**
     * The event carries the gross price, the purchase type and the currency code.
     */
    private fun createIapProductEvent(eventName: String, product: InAppBillingProduct): Event {
        return Event.create(eventName)
            .withAttribute("PriceGross", product.priceForAnalytics)
            .withAttribute("PurchaseType", product.typeForAnalytics)
            .withAttribute("Currency", product.priceCurrencyCode)
    }

    private fun purchaseCanceled() {
        val product = productBeingPurchased
        // A cancel with no preceding onStartPurchase, or a second outcome for the same purchase,
        // only logs an error.
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        // The listener is told before analytics are written. Cancellation and failure reach it in
        // the same way.
        purchaseErrorListener?.onPurchaseError(product.identifier)
        analyticsPurchaseCanceled(product)
        productBeingPurchased = null
    }

    private fun purchaseFailed() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        purchaseErrorListener?.onPurchaseError(product.identifier)
        analyticsPurchaseFailed(product)
        productBeingPurchased = null
    }

    private fun purchaseSucceeded() {
        val product = productBeingPurchased
        if (product == null) {
            Log.error("No product being purchased!")
            return
        }

        analyticsPurchaseSucceeded(product)
        productBeingPurchased = null
    }

    private fun updateEntitlementsWithPurchases(
        purchases: InAppPurchaseDescriptions,
        callback: () -> Unit
    ) {
        // The callback runs only through verifyEntitlements, so it depends on a verify provider
        // being configured.
        userProfilePurchasedProductsGateway?.setPurchasedProducts(purchases)
        iapVerifyEntitlementsProvider?.verifyEntitlements(callback)
    }

    override fun onPurchaseCanceled() {
        purchaseCanceled()
    }

    override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            // This check skips the error log in purchaseSucceeded when no purchase is tracked,
            // such as a completion that had no preceding onStartPurchase.
            if (productBeingPurchased != null) {
                purchaseSucceeded()
            }
        }
    }

    override fun onPurchaseFailed() {
        purchaseFailed()
    }

    override fun onStartPurchaseFailed() {
        // A purchase that could not start is reported exactly like a failed one.
        purchaseFailed()
    }

    override fun onConsumePurchaseStarted() {
        // Deliberately empty.
    }

    override fun onConsumePurchaseCompleted(success: Boolean) {
        // Deliberately empty.
    }

    override fun onPurchaseStarted() {
        // Deliberately empty.
    }

    override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) {
        updateEntitlementsWithPurchases(inAppPurchaseDescriptions) {
            if (restoreIsTriggeredByUser()) {
                LibraryAnalytics.write(Event.create("Restore Completed"))
            }
            // The second argument is false on completion and true on failure. Restored purchases
            // are passed even when they contain no subscriptions.
            onRestoreSubscriptionCallback?.invoke(inAppPurchaseDescriptions, false)
            // Only a non-empty subscription list counts as restoring an active subscription.
            if (inAppPurchaseDescriptions.subscriptions.isNotEmpty()) {
                restoredActiveSubscriptionCallback?.invoke()
            }
            currentProducts = inAppPurchaseDescriptions
        }
    }

    override fun onRestoreFailed() {
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Failed"))
        }
        // No entitlement update runs on failure, so currentProducts keeps the value it was given
        // when the restore started.
        onRestoreSubscriptionCallback?.invoke(null, true)
    }

    override fun onRestoreStarted() {
        // Null when the gateway is not configured.
        currentProducts = userProfilePurchasedProductsGateway?.purchasedProducts
        if (restoreIsTriggeredByUser()) {
            LibraryAnalytics.write(Event.create("Restore Began"))
        }
    }

    override fun onDistRestoreStarted() {
        // Deliberately empty.
    }

    override fun onDistRestore(purchaseInfo: String) {
        // Deliberately empty.
    }

    override fun onDistRestoreFailed() {
        // Deliberately empty.
    }

    override fun onSingleProductsUpdating() {
        // Deliberately empty.
    }

    override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {
        // Replaces any earlier list instead of merging with it.
        this.singleProducts = products
        checkProductsUpdated()
    }

    override fun onSingleProductsFailed() {
        // Deliberately empty.
    }

    override fun onSubscriptionProductsUpdating() {
        // Deliberately empty.
    }

    override fun onSubscriptionProducts(products: ArrayList<InAppBillingProduct>) {
        this.subscriptionProducts = products
        checkProductsUpdated()
    }

    override fun onSubscriptionProductsFailed() {
        // Deliberately empty.
    }

    override fun onStartPurchase(product: InAppBillingProduct) {
        this.productBeingPurchased = product
        analyticsPurchaseBegan(product)
    }

    override fun onPurchaseProcessedForDist(purchaseInfo: String) {
        // Deliberately empty.
    }

    override fun onPurchaseProcessingFailed() {
        // Deliberately empty.
    }

    fun productForIdentifier(identifier: String): InAppBillingProduct? {
        // When an identifier appears in both lists, the single product wins. The result is null
        // when neither list has arrived or neither contains the identifier.
        val singleProduct = singleProducts?.find { it.identifier == identifier }
        val subscriptionProduct = subscriptionProducts?.find { it.identifier == identifier }
        return singleProduct ?: subscriptionProduct
    }
}
