/*
 * Describes a subscription purchase; the validity checks read the current clock on every access.
 */
package fi.selbenix.maggio.library.entitlements

import java.util.Date

data class SubscriptionProduct(
    val productId: String,
    val start: Date,
    val end: Date,
    val purchaseToken: String,
    val orderId: String,
    val receipt: String,
    val originalPurchaseDate: Date
) {

    val isValid: Boolean get() {
        val now = Date()
        // Both bounds are exclusive, so a period starting exactly now is not yet valid.
        return start.time < now.time && end.time > now.time
    }

    val hasExpired: Boolean
        get() {
            val now = Date()
            return end.time < now.time
        }
}
