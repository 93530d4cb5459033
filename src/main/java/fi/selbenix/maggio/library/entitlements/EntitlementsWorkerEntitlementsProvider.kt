/*
 * Keeps the user's entitlements from a remote worker, caches them to a file that is loaded at
 * construction, and answers access and JWT requests from them. Access queries may start a refresh
 * when the held entitlements have expired, but they answer from whatever is held now, so a
 * refresh's result only shows up on later calls. Each fetch is tagged with a counter, so only the
 * newest one updates state, writes the cache and notifies listeners. JWT callbacks queue until a
 * success, a failure or an already-unexpired token resolves them. Every change to the held value
 * is pushed to analytics and alert listeners.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import java.io.File
import java.net.URL
import java.util.UUID
import kotlin.properties.Delegates
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * A fetch runs only when at least one gateway returns a credential. A refreshed bearer token in a
 * response is written back to bearerTokenGateway.
 */
class EntitlementsWorkerEntitlementsProvider(
    entitlementsWorkerUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val bearerTokenGateway: TokenGateway,
    private val basicAuthGateway: BasicAuthGateway,
    private val cacheFile: File
) : IssueAccessInformationProvider, JwtProvider {
    private val entitlementsGateway = EntitlementsWorkerNetworkGateway(entitlementsWorkerUrl, appdataNetworking)
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private val analyticsListeners = mutableListOf<EntitlementsAnalyticsDataListener>()
    private val alertsListeners = mutableListOf<EntitlementsAlertsListener>()

    /**
     * Every assignment, including null, reports the new analytics to analytics listeners. Alert
     * listeners hear only when the new value carries a non-null alerts list, so clearing leaves
     * them with the last alerts they got.
     */
    private var entitlements: ExpiringEntitlements? by Delegates.observable(null) { _, _, newValue ->
        analyticsListeners.forEach { it.analyticsDataUpdated(newValue?.analytics) }
        newValue?.alerts?.let {
            alertsListeners.forEach { alertListener -> alertListener.alertsUpdated(it) }
        }
    }

    /**
     * For example, fetches A then B set this to 1 then 2. If A completes afterwards, its captured
     * 1 differs from 2 and its result is dropped.
     */
    private var promiseCounter = 0
    /**
     * Reset when a fetch starts and set only on its success, so a failed fetch leaves it false.
     */
    private var refreshedJwt = false

    interface EntitlementsAnalyticsDataListener {
        fun analyticsDataUpdated(analyticsEntitlements: AnalyticsEntitlements?)
    }

    interface EntitlementsAlertsListener {
        fun alertsUpdated(alerts: List<AlertDescription>)
    }

    init {
        // This runs before any listener can be registered, so no listener hears about data
        // restored from the cache.
        loadCachedEntitlements()
    }

    private fun cacheEntitlementsData(json: String) {
        Helpers.saveStringToDisk(cacheFile, json)
    }

    private fun deleteCachedEntitlements() {
        entitlements = null
        // Clearing the field first notifies analytics listeners with null. The cache file is then
        // overwritten rather than removed.
        cacheEntitlementsData("")
    }

    private fun fetchEntitlements(bearerToken: String?, basicAuth: String?) {
        val thisPromiseCounter = ++promiseCounter
        refreshedJwt = false
        // Sends the held JWT even if it has expired, alongside whichever credentials are non-null.
        val promise = entitlementsGateway.entitlements(bearerToken, entitlements?.jwt, basicAuth)
        promise successUi { (response, jsonString) ->
            if (thisPromiseCounter == promiseCounter) {
                refreshedJwt = true
                // State is set before listeners run, so they and the waiting JWT callbacks see the
                // new JWT.
                entitlements = ExpiringEntitlements.fromResponse(response)
                cacheEntitlementsData(jsonString)
                val refreshedToken = response.refreshedToken
                if (refreshedToken != null) {
                    bearerTokenGateway.setToken(refreshedToken)
                }
                notifyListenersOfSuccess()
            }
        } failUi { error ->
            if (thisPromiseCounter == promiseCounter) {
                // A failure keeps the held entitlements; listeners and queued JWT callbacks
                // receive the error.
                notifyListenersOfError(error)
            }
        }
    }

    /**
     * Used by provideValidJwt, whereas the public jwt property returns even an expired token.
     */
    private val unexpiredJwt: String?
        get() = if (entitlements.let { it == null || it.hasExpired }) {
            null
        } else {
            entitlements?.jwt
        }

    private fun loadCachedEntitlements() {
        val json = Helpers.loadStringFromDisk(cacheFile)
        // A missing file or unparseable content leaves entitlements as they were.
        val response = json?.let { EntitlementsWorkerResponse.response(it) }
        if (response != null) {
            entitlements = ExpiringEntitlements.fromResponse(response)
        }
    }

    private fun notifyListenersOfError(error: Exception) {
        // Iterating a copy lets a listener add or remove listeners during its callback.
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this@EntitlementsWorkerEntitlementsProvider, error)
        }
        notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not get token"))
    }

    private fun notifyListenersOfSuccess() {
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this@EntitlementsWorkerEntitlementsProvider)
        }
        notifyWaitingJwtRequestingCallbacks(entitlements?.jwt, null)
    }

    private val waitingJwtRequestCallbacks = mutableListOf<((jwt: String?, exception: JwtProvider.Exception?) -> Unit)>()
    private fun notifyWaitingJwtRequestingCallbacks(jwt: String?, exception: JwtProvider.Exception?) {
        // Each queued callback runs once, and the queue is emptied afterwards.
        waitingJwtRequestCallbacks.toList().forEach { it(jwt, exception) }
        waitingJwtRequestCallbacks.clear()
    }

    private fun refreshEntitlementsIfExpired(refreshIfMissing: Boolean = false, forceUpdate: Boolean = false, callback: ((updateStarted: Boolean) -> Unit)? = null) {
        // Starts an update when the held value has expired, when nothing is held and
        // refreshIfMissing is set, or when forceUpdate is set. With the defaults, a missing value
        // never triggers a fetch.
        val update = if (entitlements.let { it != null && it.hasExpired } || entitlements == null && refreshIfMissing || forceUpdate) {
            startNetworkUpdate()
        } else {
            false
        }
        // The callback reports only whether a fetch began, and it runs before any response
        // arrives.
        callback?.invoke(update)
    }

    // Returns true if a network update was started, false if not.
    private fun startNetworkUpdate(): Boolean {
        val bearerToken = bearerTokenGateway.getToken()
        val basicAuth = basicAuthGateway.getBasicAuth()
        // With neither credential available, held entitlements are dropped through
        // forgetOldEntitlements.
        return if (bearerToken != null || basicAuth != null) {
            fetchEntitlements(bearerToken, basicAuth)
            true
        } else {
            forgetOldEntitlements()
            false
        }
    }

    override fun accessToEverything(): IssueAccess {
        refreshEntitlementsIfExpired()
        return if (entitlements?.entitlements?.accessToEverything == true) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // The catalog entry is not consulted; per-issue access equals access to everything.
        return accessToEverything()
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        refreshEntitlementsIfExpired()
        // A null value or list counts as no direct access. For example, tag "x" against ["y"]
        // falls through to accessToEverything.
        val accessToProductIndirectly = entitlements?.entitlements?.accessToProducts?.let { accessToProducts ->
            accessToProducts.contains(productTag)
        } ?: false
        return if (accessToProductIndirectly) {
            IssueAccess.HAS_ACCESS
        } else {
            accessToEverything()
        }
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are ignored, so each listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    fun addAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        if (!analyticsListeners.contains(listener)) {
            analyticsListeners.add(listener)
        }
    }

    fun removeAnalyticsDataListener(listener: EntitlementsAnalyticsDataListener) {
        analyticsListeners.remove(listener)
    }

    fun addAlertsListener(listener: EntitlementsAlertsListener) {
        if (!alertsListeners.contains(listener)) {
            alertsListeners.add(listener)
        }
    }

    fun removeAlertsListener(listener: EntitlementsAlertsListener) {
        alertsListeners.remove(listener)
    }

    fun forceRefreshOfEntitlements(callback: ((updateStarted: Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(refreshIfMissing = true, forceUpdate = true, callback = callback)
    }

    fun refreshEntitlements(callback: ((updateStarted: Boolean) -> Unit)? = null) {
        refreshEntitlementsIfExpired(refreshIfMissing = true, forceUpdate = false, callback = callback)
    }

    /**
     * Fetches whenever credentials exist, regardless of expiry.
     */
    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    fun forgetOldEntitlements() {
        // Acts only when something is held, so repeated calls notify once.
        if (entitlements != null) {
            deleteCachedEntitlements()
            // Reported as a successful update with nothing held, so waiting JWT callbacks get a
            // null JWT and no exception.
            notifyListenersOfSuccess()
        }
    }

    fun userSignIn() {
        refreshEntitlementsIgnoringExpiry()
    }

    fun userSignOut() {
        // Clearing first means no old JWT is sent with the new fetch.
        forgetOldEntitlements()
        refreshEntitlementsIgnoringExpiry()
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.LOGIN

    override val jwt: String?
        get() = entitlements?.jwt

    override fun jwtHasExpiredOrIsInvalid() {
        // Skipped after a successful fetch, so a rejected fresh JWT does not start repeated
        // fetches.
        if (!refreshedJwt) {
            startNetworkUpdate()
        }
    }

    override fun jwtDoesNotProvideEntitlements(issue: UUID?) {
        // nothing needs done here
    }

    override fun provideValidJwt(issue: UUID?, completion: (jwt: String?, exception: JwtProvider.Exception?) -> Unit) {
        // Queued first so the shared notify path runs it; callbacks already waiting are resolved
        // together with it.
        waitingJwtRequestCallbacks.add(completion)
        val unexpiredJwt = unexpiredJwt
        if (unexpiredJwt != null) {
            notifyWaitingJwtRequestingCallbacks(unexpiredJwt, null)
        } else {
            // The completion then runs when this fetch, or a newer one, reports.
            val updateStarted = startNetworkUpdate()
            if (!updateStarted) {
                // If the failed start dropped held entitlements, that drop already resolved the
                // queue with a null JWT, so this call finds an empty queue.
                notifyWaitingJwtRequestingCallbacks(null, JwtProvider.Exception("could not start update"))
            }
        }
    }

    /**
     * Both of these analytics getters read only the held value and never trigger a refresh.
     */
    val legacyAnalyticsData: AnalyticsEntitlements? get() = entitlements?.analytics

    val analyticsData: Map<*, *>? get() = entitlements?.analyticsData
}
