/*
 * Holds one purchase record parsed from the billing service's JSON; only packageName, productId
 * and purchaseToken lack defaults.
 */
package fi.selbenix.maggio.library.billing

data class InAppBillingPurchase(
        val autoRenewing: Boolean = false,
        val orderId: String? = null,
        val packageName: String,
        val productId: String,
        val purchaseTime: Long? = null,
        val purchaseState: Int? = 0,
        val developerPayload: String? = null,
        val purchaseToken: String
)
