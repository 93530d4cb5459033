/*
 * Fetches download info for an issue through DistDownloadInfoNetworkGateway and reports it to a
 * DownloadInfoCallback as completion(info, exception, error). On the paths shown, info is non-null
 * only on success. downloadInfo picks one of three paths: free issues go straight to the gateway,
 * non-free issues use a JWT when a JwtProvider exists, and the rest use an authorization blob. A
 * JWT that cannot be obtained falls back to the blob path. An ENTITLEMENTS_EXPIRED reply on either
 * authenticated path triggers one retry that first obtains the credential again. Gateway results
 * arrive through Kovenant's successUi and failUi, so the callback runs on the UI dispatcher.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.tryCatch
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import java.net.URL
import java.util.UUID
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

internal class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String?)?,
    variants: Array<String>
) {
    /**
     * The gateway gets everything except the credential providers, so this class decides per
     * request which credential to send.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url = url,
        urlType = urlType,
        appdataNetworking = appdataNetworking,
        iapTokenProvider = iapTokenProvider,
        variants = variants,
    )

    /**
     * isFreeIssue takes precedence even when a JwtProvider exists, and the initial true flag
     * allows a single expiry retry.
     */
    fun downloadInfo(guid: String, isFreeIssue: Boolean, callback: DownloadInfoCallback) {
        if (isFreeIssue) {
            fetchDownloadInfoForFreeIssue(guid, callback)
        } else if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    private fun fetchDownloadInfoForFreeIssue(
        guid: String,
        callback: DownloadInfoCallback
    ) {
        downloadInfoGateway
            .downloadInfoForFreeIssue(guid)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                callback.completion(null, error.exception, error)
            }
    }

    /**
     * Asks the blob provider for a blob, then hands it to the overload below with the flag
     * unchanged, so a retry started from there cannot retry again.
     */
    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        // With no blob provider, the request completes at once as UNKNOWN.
        if (authorizationBlobProvider == null) {
            callback.completion(null, null, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            return
        }
        authorizationBlobProvider?.authorizationBlob { blob, error ->
            if (blob != null) {
                fetchDownloadInfoWithAuthorizationBlob(
                    guid,
                    blob,
                    callback,
                    canTryToUpdateAuthorizationBlob
                )
            } else {
                Log.warn(error)
                // Here error is the provider's throwable, so it travels as the exception argument
                // while the gateway error is reported as UNKNOWN.
                callback.completion(null, error, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        authorizationBlob: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean
    ) {
        downloadInfoGateway
            .downloadInfoWithAuthorizationBlob(guid, authorizationBlob)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                when (error) {
                    // Worked trace: the first request with the flag true gets
                    // ENTITLEMENTS_EXPIRED, a blob is requested again with the flag false, and if
                    // that second request also expires the callback receives ENTITLEMENTS_EXPIRED.
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        // Retry once with a freshly fetched authorization blob
                        if (canTryToUpdateAuthorizationBlob) {
                            fetchDownloadInfoWithAuthorizationBlob(
                                guid = guid,
                                callback = callback,
                                canTryToUpdateAuthorizationBlob = false,
                            )
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    }

                    DistDownloadInfoNetworkGateway.Error.NETWORK,
                    DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS,
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, error.exception, error)
                    }
                }
            }
    }

    /**
     * Only reached when jwtProvider is non-null; otherwise the safe call below would skip the
     * callback entirely.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean
    ) {
        // Parsing is wrapped in tryCatch, so a guid that is not a UUID does not throw here;
        // provideValidJwt receives whatever tryCatch returns.
        val magazineId = tryCatch {
            val uuid = UUID.fromString(guid)
            uuid
        }

        jwtProvider?.provideValidJwt(magazineId) { jwt, error ->
            if (jwt != null) {
                fetchDownloadInfoWithJwt(guid, jwt, callback, canTryToUpdateJwt)
            } else {
                Log.warn(error)
                // Falling back to the blob path starts with a fresh retry allowance, even when
                // this call was itself the JWT retry.
                fetchDownloadInfoWithAuthorizationBlob(
                    guid = guid,
                    callback = callback,
                    canTryToUpdateAuthorizationBlob = true,
                )
            }
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwtToken: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwtToken: Boolean
    ) {
        downloadInfoGateway
            .downloadInfoWithJwt(guid, jwtToken)
            .successUi { downloadInfo ->
                callback.completion(downloadInfo, null, null)
            }
            .failUi { error ->
                when (error) {
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                        // Retry once with a freshly provided JWT
                        if (canTryToUpdateJwtToken) {
                            // Going through the guid-only overload asks the provider for a valid
                            // JWT again before the second request.
                            fetchDownloadInfoWithJwt(guid, callback, false)
                        } else {
                            callback.completion(null, error.exception, error)
                        }
                    }

                    DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> {
                        // A guid that is not a UUID skips the provider notice; the callback
                        // still runs.
                        tryCatch { UUID.fromString(guid) }?.let { uuid ->
                            jwtProvider?.jwtDoesNotProvideEntitlements(uuid)
                        }
                        callback.completion(null, error.exception, error)
                    }

                    DistDownloadInfoNetworkGateway.Error.NETWORK,
                    DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                    DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                        callback.completion(null, error.exception, error)
                    }
                }
            }
    }

}
