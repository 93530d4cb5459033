/*
 * Runs each of two automatic restores at most once, tracked by flags in the companion object that
 * every instance shares. The first binds a billing service connector, restores purchases through
 * it and passes the purchase info string, or null, to a callback. The second asks a
 * PurchaseManager to restore paywall purchases. Each instance owns its own connector, which is
 * unbound once a result arrives or when invalidate is called.
 */
package fi.selbenix.maggio.library.billing.operations

import android.content.Context

import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

class AutomaticIapRestorer(private val isIapEnabled: Boolean, private val context: Context) {

    companion object {
        /**
         * This flag is set before the restore starts rather than on success, so later calls do not
         * retry a failed attempt.
         */
        private var automaticMaggioPurchasesRestorePerformed = false
        private var automaticPaywallPurchasesRestorePerformed = false
    }

    private var billingServiceConnector: BillingServiceConnector? = null
    /**
     * Set to true when restorePaywallPurchases starts a restore; nothing in this class resets it.
     */
    var restoringPaywallPurchasesAutomatically = false

    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    fun restoreMaggioPurchases(callback: (String?) -> Unit) {
        if (!isIapEnabled) {
            callback(null)
            return
        }
        if (automaticMaggioPurchasesRestorePerformed) {
            callback(null)
            return
        }
        automaticMaggioPurchasesRestorePerformed = true
        billingServiceConnector = BillingServiceConnector(object : BillingServiceConnector.ServiceConnectionListener {
            override fun onServiceConnected() {
                billingServiceConnector?.restorePurchasesForDist(context, object : RestorePurchases.RestorePurchasesResult {
                    override fun restoreFailed() {
                        callback(null)
                        unbindBillingServiceConnector()
                    }

                    override fun restoredSuccessfully(purchaseInfo: String) {
                        // A blank purchase string reaches the callback as null, the same as a
                        // failure.
                        if (purchaseInfo.isNotBlank()) {
                            callback(purchaseInfo)
                        } else {
                            callback(null)
                        }
                        unbindBillingServiceConnector()
                    }
                })
            }
        })
        billingServiceConnector?.bind(context)
    }

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // When there is no paywall, the method returns without setting the once-only flag, so a
        // later call can still restore.
        if (automaticPaywallPurchasesRestorePerformed || newsPaywall == null) {
            return
        }
        // Nothing to restore when the paywall already grants access to everything
        if (newsPaywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            return
        }
        automaticPaywallPurchasesRestorePerformed = true
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases()
    }

    private fun unbindBillingServiceConnector() {
        billingServiceConnector?.unbind(context)
        // Clearing the field means a later invalidate does nothing instead of unbinding a second
        // time.
        billingServiceConnector = null
    }

    fun invalidate() {
        unbindBillingServiceConnector()
    }
}
