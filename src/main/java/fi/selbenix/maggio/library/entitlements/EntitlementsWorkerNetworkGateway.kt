/*
 * Builds HTTP requests to the entitlements worker and turns the callback-based download into a
 * Kovenant promise. The public entitlements call first prepares a URLDownload with the optional
 * bearer token, Authorization header, jwt query parameter and timeouts. It then attaches a
 * completion listener and queues the download. The promise resolves with the parsed response
 * paired with the raw body text, or rejects with an Exception.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import java.net.URI
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class EntitlementsWorkerNetworkGateway(
    private val entitlementsWorkerUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
) {

    /**
     * Throws if the worker URL can't be converted to a URI.
     */
    private fun entitlementsRequest(token: String?, jwt: String?, authorization: String?): URLDownload {
        // toURI runs on every call, even when no jwt is appended, so a URL that is not a valid URI
        // always throws here.
        val uri = entitlementsWorkerUrl.toURI()
        // Add the `jwt` query parameter if token is different than the jwt.
        val entitlementsWorkerUrl =
            if (jwt == null || token == jwt) {
                entitlementsWorkerUrl
            } else {
                val updatedQuery =
                    uri.run {
                        val jwtQuery = "jwt=${jwt}"
                        query?.let { "$it&$jwtQuery" } ?: jwtQuery
                    }
                uri.run { URI(scheme, authority, path, updatedQuery, fragment).toURL() }
            }

        return appdataNetworking.downloadToMemory(entitlementsWorkerUrl).apply {
            // A null token or authorization leaves that header unset.
            token?.let { this.setBearerToken(it) }
            authorization?.let { this.setRequestHeader("Authorization", it) }
            // Both timeouts are in milliseconds, 15 seconds each.
            this.setConnectTimeout(15_000)
            this.setReadTimeout(15_000)
        }
    }

    fun entitlements(token: String?, jwt: String?, authorization: String?) : Promise<Pair<EntitlementsWorkerResponse, String>, Exception> =
        entitlements(entitlementsRequest(token, jwt, authorization))

    private fun entitlements(download: URLDownload): Promise<Pair<EntitlementsWorkerResponse, String>, Exception> {
        val deferred = deferred<Pair<EntitlementsWorkerResponse, String>, Exception>()

        download.setListener(
            object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, errorDetails: Exception?) {
                    // The body is checked before the status, so a missing body rejects even on a
                    // 2xx status. errorDetails may be null and is wrapped as the cause.
                    val responseStr = download.getResponseAsUTF8String()
                    if (responseStr == null) {
                        deferred.reject(Exception(errorDetails))
                        return
                    }

                    // Integer division groups statuses by class, e.g. 204 gives 2 and 404 gives 4.
                    // Only the 2 class is parsed.
                    when (download.httpStatusCode / 100) {
                        2 -> {
                            val response = EntitlementsWorkerResponse.response(responseStr)
                            if (response != null) {
                                // The parsed response is paired with the exact body text it came
                                // from.
                                deferred.resolve(response to responseStr)
                            } else {
                                deferred.reject(Exception("could not parse response"))
                            }
                        }
                        else -> {
                            deferred.reject(Exception(errorDetails))
                        }
                    }
                }
            },
        )
        // The listener is set before queuing, so it is in place whenever the download completes.
        appdataNetworking.queueDownload(download, true)

        return deferred.promise
    }

}
