/*
 * Decides access to paid issues by asking a remote verification endpoint which of the user's
 * purchased subscriptions are valid, then answers every access query from the stored reply. The
 * constructor first restores a reply cached on disk and then consumes renewable purchases whose
 * subscription is absent or expired. verifyEntitlements starts a network refresh. A successful
 * reply replaces activeProducts, consumes expired purchases again, rewrites the cache and notifies
 * listeners. Access is all-or-nothing: any valid subscription grants everything.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.billing.SimpleIapProduct.State
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL

class IapVerifyEntitlementsProvider(
    iapVerifyUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val iapProducts: IapProducts,
    private val purchasedProductsGateway: PurchasedProductsGateway,
    private val cacheFile: File,
    private val consumePurchaseHelper: IapVerifyConsumePurchaseHelper)
    : IssueAccessInformationProvider, IapTokenProvider {

    private val iapVerifyGateway = IapVerifyNetworkGateway(iapVerifyUrl, appdataNetworking)
    override val identifier = EntitlementsSource.IAP
    /**
     * Last verification reply, or null when none is known; while it is null every access query
     * returns NO_ACCESS and getSignedToken returns null.
     */
    private var activeProducts: IapVerifyResponse? = null
    /**
     * Bumped by each request; a reply is applied only if the value it captured still matches, so a
     * slower, older reply cannot overwrite a newer one.
     */
    private var promiseCounter = 0
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()

    init {
        // Must run before consumeExpiredSubscriptions, which needs the active subscriptions; with
        // activeProducts still null every renewable purchase would count as expired and be
        // consumed.
        loadCachedEntitlements()

        consumeExpiredSubscriptions()
    }

    private fun cacheProducts(value: String) {
        Helpers.saveStringToDisk(cacheFile, value)
    }

    /**
     * Both singles and subscriptions are checked. A purchase is consumed when its product id is
     * consumable per IapProducts and no subscription in the reply has that id, or the matching one
     * has expired. The callback only logs the result.
     */
    private fun consumeExpiredSubscriptions() {
        val purchasedProducts = purchasedProductsGateway.getPurchasedProducts()
        val purchases = mutableListOf<InAppBillingPurchase>()
        purchases.addAll(purchasedProducts?.singles ?: emptyList())
        purchasedProducts?.subscriptions?.let(purchases::addAll)
        val activeSubscriptions = activeProducts?.subscriptions ?: emptyList()
        for(purchase in purchases) {
            val activeProduct = activeSubscriptions.firstOrNull { it.productId == purchase.productId }
            val isRenewable = IapProducts.SubscriptionProduct.isConsumableProduct(purchase.productId)
            val isExpired = activeProduct == null || activeProduct.hasExpired
            if (isRenewable && isExpired) {
                consumePurchaseHelper.consumePurchase(purchase.purchaseToken) { success ->
                    Log.debug { "Consumed successfully: ${success}" }
                }
            }
        }
    }

    private fun deleteCachedProducts() {
        activeProducts = null
        // Writing an empty string replaces the cached reply, so the next launch restores nothing
        // usable.
        cacheProducts("")
    }

    /**
     * Lists every catalog subscription, replacing an entry with a PURCHASED one when the reply
     * holds a valid subscription of the same id. For example, catalog A and B with A valid and B
     * expired gives A PURCHASED and B UNKNOWN. Reply subscriptions absent from the catalog are
     * dropped.
     */
    fun getAllProducts(): List<SimpleIapProduct> {
        val allSubscriptions = iapProducts.subscriptionProducts?.map { SimpleIapProduct(it.identifier, State.UNKNOWN) } ?: emptyList()
        val allActiveSubscriptions = activeProducts?.subscriptions?.map { SimpleIapProduct(it.productId, if (it.isValid) { State.PURCHASED } else { State.UNKNOWN }) }
                ?.filter { it.state == State.PURCHASED } ?: emptyList()
        return allSubscriptions.map { product -> allActiveSubscriptions.firstOrNull { it.id == product.id } ?: product }
    }

    /**
     * Does nothing when no information is held, and then the callback is never invoked.
     */
    private fun forgetExistingProductInformation(callback: (() -> Unit)? = null) {
        if (activeProducts != null) {
            deleteCachedProducts()
            notifyListenersOfSuccess()
            callback?.invoke()
        }
    }

    override fun accessToEverything(): IssueAccess {
        val activeSubscriptions = activeProducts?.subscriptions ?: return IssueAccess.NO_ACCESS

        // A valid subscription returns early, so an expired entry next to a valid one never
        // triggers a refresh.
        if (activeSubscriptions.firstOrNull { it.isValid } != null) {
            return IssueAccess.HAS_ACCESS
        }

        // Expired subscriptions are consumed and the entitlements refreshed from the network.
        if (activeSubscriptions.firstOrNull { it.hasExpired } != null) {
            consumeExpiredSubscriptions()
            startNetworkUpdate()
        }

        return IssueAccess.NO_ACCESS
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // The catalog entry is ignored; access is decided by accessToEverything alone.
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        // The product tag is ignored for the same reason.
        return accessToEverything()
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun currentSubscriptionProduct(): SubscriptionProduct? {
        val activeSubscriptions = activeProducts?.subscriptions ?: return null
        return activeSubscriptions.firstOrNull { it.isValid }
    }

    /**
     * Success and failure handlers run on the UI thread. The reply pair carries the parsed
     * response first and the raw text to cache second. A failure keeps the previous
     * activeProducts.
     */
    private fun getProductInformation(descriptions: InAppPurchaseDescriptions, callback: (() -> Unit)? = null) {
        promiseCounter += 1
        val thisPromiseCounter = promiseCounter
        iapVerifyGateway.purchasedProducts(descriptions)
                .successUi { productString ->
                    if (thisPromiseCounter == promiseCounter) {
                        activeProducts = productString.first
                        consumeExpiredSubscriptions()
                        cacheProducts(productString.second)
                        notifyListenersOfSuccess()
                        callback?.invoke()
                    }
                }
                .failUi { exception ->
                    if (thisPromiseCounter == promiseCounter) {
                        notifyListenersOfError(exception)
                        callback?.invoke()
                    }
                }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    private fun loadCachedEntitlements() {
        // With no cache content or no purchases from the gateway, activeProducts stays null.
        val content = Helpers.loadStringFromDisk(this.cacheFile) ?: return
        val entitlements = purchasedProductsGateway.getPurchasedProducts()
        if (entitlements != null) {
            activeProducts = IapVerifyResponse.response(content, entitlements)
        }
    }

    private fun notifyListenersOfError(error: Exception) {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, error)
        }
    }

    private fun notifyListenersOfSuccess() {
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    private fun startNetworkUpdate(callback: (() -> Unit)? = null) {
        val purchasedProducts = purchasedProductsGateway.getPurchasedProducts()
        // With no purchases left, held entitlements are dropped instead of querying the server.
        if (purchasedProducts == null || purchasedProducts.isEmpty) {
            forgetExistingProductInformation(callback)
        } else {
            getProductInformation(purchasedProducts, callback)
        }
    }

    override fun getSignedToken(): String? {
        return activeProducts?.toks
    }

    fun verifyEntitlements(callback: (() -> Unit)? = null) {
        startNetworkUpdate(callback)
    }
}
