/*
 * Stores the product identifiers given to configure and builds a PurchaseManager from them when
 * one is requested. Call configure first, because productDetailManager returns null while no
 * identifier is set.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

object PurchaseManagerProvider {
    private var bundleProductIdentifier: String? = null
    private var subscriptionProductIdentifiers: Array<String>? = null
    private var singleProductIdentifier: String? = null

    /**
     * Each call replaces all three identifiers, so any argument left out resets the earlier value
     * to null.
     */
    fun configure(singleProductIdentifier: String? = null, bundleProductIdentifier: String? = null, subscriptionProductIdentifiers: Array<String>? = null) {
        this.singleProductIdentifier = singleProductIdentifier
        this.bundleProductIdentifier = bundleProductIdentifier
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers
    }

    fun productDetailManager(activity: Activity, events: PurchaseManager.Events, listener: PurchaseManager.Listener? = null): PurchaseManager? {
        // Returns null only when every identifier is unset; one configured identifier is enough to
        // build a manager.
        if (singleProductIdentifier == null && bundleProductIdentifier == null && subscriptionProductIdentifiers == null) {
            return null
        }
        return PurchaseManager(activity, singleProductIdentifier, bundleProductIdentifier, subscriptionProductIdentifiers, events, listener)
    }
}
