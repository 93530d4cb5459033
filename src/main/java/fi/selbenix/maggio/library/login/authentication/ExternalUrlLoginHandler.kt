/*
 * Reads login credentials from the data URI of a VIEW intent and stores them in UserProfile. It
 * then starts an entitlements refresh and reports the outcome through
 * onEntitlementsProcessedCallback. The entitlements worker provider is preferred. Otherwise the
 * dist provider is used, and its result comes back through this object's listener methods. Both
 * providers are read from their holders on every access rather than cached.
 */
package fi.selbenix.maggio.library.login.authentication

import android.content.Intent
import fi.selbenix.common.networking.encodeBasicAuthorization
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder

/**
 * Handles authentication via external URL
 * carrying a `token` or `username` and `password` query parameters
 */
class ExternalUrlLoginHandler(
    val userProfile: UserProfile,
    val onEntitlementsProcessedCallback: (success: Boolean) -> Unit)
    : IssueAccessInformationProvider.Listener {

    private val distEntitlementsProvider: DistEntitlementsProvider? get() = DistEntitlementsProviderHolder.distEntitlementsProvider
    private val entitlementsWorkerProvider: EntitlementsWorkerEntitlementsProvider? get() = EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()

    /**
     * Returns true only when credentials were stored and a refresh was started. A token takes
     * precedence, so "?token=abc&username=u&password=p" uses only "abc".
     */
    fun checkLoginIntent(intent: Intent): Boolean {

        if (Intent.ACTION_VIEW == intent.action) {
            val uri = intent.data ?: return false
            val token = uri.getQueryParameter("token")
            if (token != null) {
                // The display name is applied only on the token path and is optional.
                uri.getQueryParameter("displayname")?.let {
                    userProfile.userName = it
                }
                userProfile.setTokenAuthorization(token)
                // Credentials are stored before this check, so a false return here can still leave
                // UserProfile changed.
                if (distEntitlementsProvider == null && entitlementsWorkerProvider == null){
                    return false
                }
                refreshEntitlements()
                return true

            } else {
                val username = uri.getQueryParameter("username")
                val password = uri.getQueryParameter("password")
                // Both parameters are required. If either is missing, the method falls through to
                // false and UserProfile is not touched.
                if (username != null && password != null) {
                    userProfile.setBasicAuthorization(
                        encodeBasicAuthorization(
                            username,
                            password
                        ))
                    if (distEntitlementsProvider == null && entitlementsWorkerProvider == null){
                        return false
                    }
                    refreshEntitlements()
                    return true
                }
            }
        }

        return false
    }

    /**
     * On the worker path only the completion lambda reports back, always with true. On the dist
     * path, this object is registered as a listener before the refresh is requested, so the result
     * arrives through the two overrides below.
     */
    private fun refreshEntitlements() {
        val entitlementsWorkerProvider = entitlementsWorkerProvider
        if (entitlementsWorkerProvider != null) {
            entitlementsWorkerProvider.refreshEntitlements({
                onEntitlementsProcessedCallback.invoke(true)
            })
        } else {
            distEntitlementsProvider?.addAccessInformationUpdatesListener(this)
            distEntitlementsProvider?.refreshEntitlementsIgnoringExpiry()
        }
    }

    /**
     * A successful dist refresh reports true.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        onEntitlementsProcessedCallback.invoke(true)
    }

    /**
     * A failed dist refresh reports false.
     */
    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {
        onEntitlementsProcessedCallback.invoke(false)
    }
}
