/*
 * Holds the login-based entitlements state that answers issue, product and everything-access
 * queries, and hands out an authorization blob on request. On construction it reads a cached
 * response on the background executor and applies it on the main executor. Network refreshes go
 * through the gateway, and only the most recently started request may apply its result. A
 * successful result updates the authorization, rewrites the cache file and then notifies listeners
 * and any queued blob callbacks. Access queries answer UNKNOWN while no authorization is set, and
 * signing out clears the authorization, the product access information and the cache.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class DistEntitlementsProvider(
        private val httpAuthorizationProvider: HttpAuthorizationProvider,
        private val maggioTokenProvider: MaggioTokenProvider,
        private val onClearAuthorization: OnClearAuthorization?,
        private val onTokenAuthorizationReceived: OnTokenAuthorizationReceived?,
        issuesAuthorizationUrl: URL,
        appdataNetworking: IAppdataNetworking,
        private val jwtProvider: JwtProvider?,
        private val responseProcessor: DistAuthorizationResponseProcessor,
        private val cacheFile: File,
        private val mainThreadExecutor: Executor,
        private val backgroundExecutor: Executor
) : IssueAccessInformationProvider, AuthorizationBlobProvider {

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.LOGIN
    private val entitlementsGateway = DistNetworkGateway(httpAuthorizationProvider, maggioTokenProvider, issuesAuthorizationUrl, appdataNetworking, jwtProvider, mainThreadExecutor, backgroundExecutor)
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private var authorization: DistAuthorization? = null
    /**
     * Incremented by every startNetworkUpdate. Each request captures the value it produced, so if
     * two requests start (counter 1, then 2), a late result carrying 1 is discarded.
     */
    private var promiseCounter: Int = 0
    /**
     * Completions from authorizationBlob that could not be answered at once. The list is drained
     * by the next cached load, network success or network error.
     */
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(authorizationBlob: String?, exception: Exception?) -> Unit>()

    private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE

    // INIT
    init {
        // Loading is asynchronous, so right after construction every access query still answers
        // UNKNOWN.
        loadCachedAuthorization()
    }

    // PUBLIC
    override fun accessToEverything(): IssueAccess =
            this.authorization?.let { authorization ->
                if (authorization.entitlements.accessToEverything) {
                    IssueAccess.HAS_ACCESS
                } else {
                    IssueAccess.NO_ACCESS
                }
            } ?: IssueAccess.UNKNOWN

    /**
     * A free catalog entry grants access only once some authorization exists. With a null
     * authorization even free entries answer UNKNOWN.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess =
            this.authorization?.let { authorization ->
                when {
                    catalogEntry.isAvailableFree -> IssueAccess.HAS_ACCESS
                    authorization.entitlements.accessToEverything -> IssueAccess.HAS_ACCESS
                    authorization.entitlements.hasAccessToCatalogEntry(catalogEntry) -> IssueAccess.HAS_ACCESS
                    else -> IssueAccess.NO_ACCESS
                }
            } ?:
            IssueAccess.UNKNOWN

    override fun accessToProduct(productTag: String): IssueAccess =
            this.authorization?.let { authorization ->
                when {
                    authorization.entitlements.hasAccessToAllOfProduct(productTag) -> IssueAccess.HAS_ACCESS
                    else -> IssueAccess.NO_ACCESS
                }
            } ?:
            IssueAccess.UNKNOWN

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Guards against duplicates, so a listener added twice is notified once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        this.listeners.remove(listener)
    }

    override fun authorizationBlob(completion: (authorizationBlob: String?, exception: Exception?) -> Unit) {
        when {
            // `== false` holds only for a non-null, unexpired authorization. A null authorization
            // falls to the else branch, as an expired one does.
            this.authorization?.hasExpired == false -> {
                completion(this.authorization?.blob, null)
            }
            else -> {
                // The callback is queued before the request starts. Repeated calls each start a
                // request that supersedes the earlier ones, but every queued callback is answered
                // by whichever result is applied.
                this.waitingAuthorizationBlobCallbacks.add(completion)
                this.startNetworkUpdate()
            }
        }
    }

    fun onSignOut() {
        this.signOut()
        // Local state is cleared first, so the fresh request starts from a null authorization and
        // its result replaces it.
        this.startNetworkUpdate()
    }

    fun refreshEntitlements() {
        when {
            // Skips the network while a valid authorization is held;
            // refreshEntitlementsIgnoringExpiry bypasses this check.
            this.authorization == null || this.authorization?.hasExpired == true -> {
                this.startNetworkUpdate()
            }
            else -> {
                /* noop */
            }
        }
    }

    fun refreshEntitlements(purchaseDetails: String) {
        this.startNetworkUpdate(purchaseDetails)
    }

    fun refreshEntitlementsIgnoringExpiry() {
        this.startNetworkUpdate()
    }

    // PRIVATE
    private fun deleteCachedEntitlements() {
        this.authorization = null
        this.cacheEntitlementsData("")
    }

    private fun cacheEntitlementsData(data: String) {
        // The disk write runs on the background executor, so writes happen in that executor's
        // order and off the calling thread.
        this.backgroundExecutor.execute {
            Helpers.saveStringToDisk(this.cacheFile, data)
        }
    }

    private fun handleResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?) {
        // Assigned before processing. With BAD_CREDENTIALS, signOut then sets the authorization
        // back to null.
        this.authorization = response.authorization

        when (val result = this.responseProcessor.processResponse(response, didTryAuthentication)) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                // A missing or blank bearer token never reaches onTokenAuthorizationReceived.
                response.maggioBearerToken.let { maggioToken ->
                    if (!maggioToken.isNullOrBlank()) {
                        this.onTokenAuthorizationReceived?.invoke(maggioToken)
                    }
                }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> { this.signOut() }
            else -> { Log.warn({ "Could not handle result: $result" }) }
        }
    }

    private fun loadCachedAuthorization() {
        this.backgroundExecutor.execute {
            // If the file cannot be read or parsed, cachedResponse is null and nothing is applied.
            val cachedResponse = Helpers.loadStringFromDisk(this.cacheFile)?.let { DistAuthorizationResponseParser.parseResponse(it) }
            this.mainThreadExecutor.execute {
                // The null check stops the cached response from overwriting an authorization that
                // a network result set while the file was loading. Passing null for
                // didTryAuthentication marks the response as coming from the cache.
                if (cachedResponse != null && this.authorization == null) {
                    this.handleResponse(cachedResponse, null)
                    this.notifyWaitingAuthorizationBlobCallbacks(this.authorization?.blob, null)
                }
            }
        }
    }

    private fun notifyListenersOfError(exception: Exception) {
        // Iterating over a copy lets a listener remove itself during the callback without
        // disturbing the loop.
        for (listener in listeners.toList()) {
            listener.issueAccessInformationUpdateDidFailWithError(this, exception)
        }

        this.notifyWaitingAuthorizationBlobCallbacks(null, exception)
    }

    private fun notifyListenersOfSuccess() {
        for (listener in listeners.toList()) {
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        this.notifyWaitingAuthorizationBlobCallbacks(this.authorization?.blob, null)
    }

    private fun notifyWaitingAuthorizationBlobCallbacks(authorizationBlob: String?, exception: Exception?) {
        // The list is snapshotted and cleared before the callbacks run. A callback that calls
        // authorizationBlob again is therefore queued for the next result, not invoked in this
        // pass.
        val callbacks = this.waitingAuthorizationBlobCallbacks.toList()
        this.waitingAuthorizationBlobCallbacks.clear()
        for (callback in callbacks) {
            callback(authorizationBlob, exception)
        }
    }

    private fun resetProductAccessInformation() {
        // The cast selects the String-typed overload of setProductAccessInformation for the null
        // argument.
        this.productAccessInformationProvider.setProductAccessInformation(null as String?)
    }

    private fun signOut() {
        this.onClearAuthorization?.invoke()
        this.resetProductAccessInformation()
        this.deleteCachedEntitlements()
    }

    private fun startNetworkUpdate(purchaseReceipt: String? = null) {
        this.promiseCounter += 1
        val promiseCount = this.promiseCounter

        // Only the most recently started request is allowed to update state.
        entitlementsGateway.entitlements(purchaseReceipt) successUi { entitlementsResult ->
            if (promiseCount == this.promiseCounter) {
                val response = entitlementsResult.response
                val responseString = entitlementsResult.responseString
                // handleResponse runs before the notifications, so listeners and blob callbacks
                // read the new authorization. The raw response string is what gets cached and
                // parsed again on the next launch.
                handleResponse(response, entitlementsResult.didTryAuthentication)
                this.cacheEntitlementsData(responseString)
                this.notifyListenersOfSuccess()
            }
        } failUi { entitlementsError ->
            if (promiseCount == this.promiseCounter) {
                // When authentication was attempted, the error kind decides whether the JWT
                // provider is told the token is invalid, whether product access is reset, or
                // whether the user is signed out entirely.
                if (entitlementsError.didTryAuthentication) {
                    when (entitlementsError.error) {
                        // An expired response only resets product access and keeps the current
                        // authorization. An invalid one, below, signs out and deletes the cache.
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            this.jwtProvider?.jwtHasExpiredOrIsInvalid()
                            this.resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            this.jwtProvider?.jwtHasExpiredOrIsInvalid()
                            this.signOut()
                        }
                        DistNetworkGateway.Error.NO_ENTITLEMENTS -> {
                            this.jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        }
                        else -> Log.warn({ entitlementsError.toString() })
                    }
                } else if (entitlementsError.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                    this.signOut()
                } else {
                    Log.warn({ entitlementsError.error.toString() })
                }
                // Runs for every error branch, so listeners and queued blob callbacks always
                // receive the gateway error's exception.
                this.notifyListenersOfError(entitlementsError.error.exception)
            }
        }
    }
}
