/*
 * Keeps one process-wide IapRestorer, which stays null until configure is called and is replaced
 * on each later call.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity

import fi.selbenix.maggio.library.billing.PurchaseManager

internal object IapRestorerHolder {
    var iapRestorer: IapRestorer? = null

    fun configure(isMaggioEnabled: Boolean, isNewsPaywallEnabled: Boolean, purchaseManager: PurchaseManager?, activityProvider: () -> Activity) {
        iapRestorer = IapRestorer(isMaggioEnabled, isNewsPaywallEnabled, purchaseManager, activityProvider)
    }
}
