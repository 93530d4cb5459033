/*
 * Restores in-app purchases through up to two paths: a billing service connector for Maggio Dist,
 * and a purchase manager when the news paywall is enabled. The connector is bound at construction,
 * and restorePurchases runs every enabled path. The connector path reports its outcome with a
 * toast through callbacks. If neither path starts a restore, a failure toast is shown.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.IssueSync

internal class IapRestorer(val isMaggioEnabled: Boolean, val isNewsPaywallEnabled: Boolean, val purchaseManager: PurchaseManager?, val activityProvider: () -> Activity?) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall
    private val billingServiceConnector = BillingServiceConnector(object : BillingServiceConnector.ServiceConnectionListener {
        override fun onServiceConnected() {
            //Do nothing
        }
    })

    init {
        // Binding needs an activity, so it is skipped when the provider returns null at
        // construction time.
        activityProvider()?.let { billingServiceConnector.bind(it) }
    }

    fun restorePurchases() {
        val activity = activityProvider()
        val successRestoringMessage = { context: Context -> Toast.makeText(context, localeContext.getString(R.string.ui_restore_successful), Toast.LENGTH_LONG).show() }
        val failRestoreMessage = { context: Context -> Toast.makeText(context, localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show() }
        // Set when any path starts a restore; if it stays false, the failure toast below is shown
        // instead.
        var handled = false
        if (isMaggioEnabled && activity != null) {
            billingServiceConnector.restorePurchasesForDist(activity, object : RestorePurchases.RestorePurchasesResult {
                override fun restoredSuccessfully(purchaseInfo: String) {
                    successRestoringMessage.invoke(activity)
                    // Only activities implementing IssueSync get the restored purchase info for
                    // syncing issues; others just see the toast.
                    if (activity is IssueSync) {
                        activity.syncIssues(purchaseInfo)
                    }
                }

                override fun restoreFailed() {
                    failRestoreMessage.invoke(activity)
                }
            })
            handled = true
        }
        if (isNewsPaywallEnabled) {
            // This return and the one below exit the whole method, so a missing paywall or full
            // access also skips the fallback failure toast.
            val newsPaywall = newsPaywall ?: return
            if (newsPaywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
                return
            }
            purchaseManager?.restorePurchases()
            handled = true
        }
        if (!handled && activity != null) {
            failRestoreMessage.invoke(activity)
        }
    }
}
