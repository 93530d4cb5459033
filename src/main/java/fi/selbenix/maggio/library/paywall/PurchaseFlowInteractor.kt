/*
 * Handles user actions coming from a purchase-flow view presenter. Close requests run an optional
 * close listener and then dispose the view. Restore and purchase requests go to an optional
 * purchase manager, and reset-meter and sign-in clicks do nothing. On construction it registers
 * the presenter as the IAP context's purchase error listener.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager

internal class PurchaseFlowInteractor(
    private val purchaseFlowViewPresenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val closeListener: (() -> Unit)?
) : PurchaseFlowViewPresenter.Listener {
    init {
        paywallIapContext?.purchaseErrorListener = purchaseFlowViewPresenter
    }

    private fun closeView() {
        // The close listener runs before the presenter is disposed.
        closeListener?.invoke()
        purchaseFlowViewPresenter.dispose(true)
    }

    //region PurchaseFlowViewPresenter.Listener
    override fun onCloseButtonClicked() {
        closeView()
    }

    override fun onCloseViewRequest() {
        closeView()
    }

    override fun onResetMeterClicked() {
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun onSignInClicked() {
    }

    override fun onStartPurchase(productIdentifier: String) {
        // An unknown identifier, or a null context or manager, makes the purchase silently do
        // nothing.
        val iap = paywallIapContext?.productForIdentifier(productIdentifier);
        iap?.let { purchaseManager?.purchase(it) };
    }
    //endregion
}
