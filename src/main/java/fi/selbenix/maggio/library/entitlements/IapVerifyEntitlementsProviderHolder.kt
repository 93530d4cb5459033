/*
 * Holds a single shared entitlements provider. configure builds it, and the getter throws until
 * configure has run, so callers can check isConfigured first.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.editions.internal.model.IapProducts
import java.io.File
import java.net.URL

object IapVerifyEntitlementsProviderHolder {
    private var _iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? = null
    val isConfigured: Boolean
        get() { return _iapVerifyEntitlementsProvider != null }

    fun configure(iapVerifyUrl: URL, appdataNetworking: IAppdataNetworking, iapProducts: IapProducts, purchasedProductsGateway: PurchasedProductsGateway, cacheFile: File, consumePurchaseHelper: IapVerifyConsumePurchaseHelper) {
        // Each call builds a new provider, which reloads the cache and consumes expired purchases
        // again; listeners on the previous instance are not carried over.
        _iapVerifyEntitlementsProvider = IapVerifyEntitlementsProvider(iapVerifyUrl, appdataNetworking, iapProducts, purchasedProductsGateway, cacheFile, consumePurchaseHelper)
    }

    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        get() {
            return _iapVerifyEntitlementsProvider ?: throw Exception("class not configured")
        }
}
