/*
 * Defers purchase consumes until the billing service has bound, then replays them. Binding starts
 * during construction. The connection callback sets the flag and then feeds the queued requests
 * back through consumePurchase, which then goes to the connector. Each caller learns success or
 * failure through its Boolean callback.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.operations.ConsumePurchase

class IapVerifyConsumePurchaseHelper(private val context: Context) {
    // Consumes requested before the billing service has connected
    private val pendingConsumes: MutableList<Pair<String, (Boolean) -> Unit>> = mutableListOf()
    private var connected: Boolean = false
    private val billingServiceConnector = BillingServiceConnector(
        object : BillingServiceConnector.ServiceConnectionListener {
            override fun onServiceConnected() {
                // This flag must be set before the replay; otherwise each replayed consume would
                // be queued again into the list being iterated.
                connected = true
                executePendingConsumes()
            }
        },
    )

    init {
        billingServiceConnector.bind(context)
    }

    private fun executePendingConsumes() {
        pendingConsumes.forEach { consumePurchase(it.first, it.second) }
        // The list is cleared only after the loop, so no entries are removed while it is being
        // iterated.
        pendingConsumes.clear()
    }

    fun consumePurchase(purchaseToken: String, result: (Boolean) -> Unit) {
        if (connected) {
            billingServiceConnector.consumePurchase(
                context,
                purchaseToken,
                object : ConsumePurchase.Result {
                    override fun onComplete(success: Boolean) {
                        result(success)
                    }
                },
            )
        } else {
            // The token and its callback are held together here until onServiceConnected fires; if
            // it never fires, the callback is never invoked.
            pendingConsumes.add(Pair(purchaseToken, result))
        }
    }
}
