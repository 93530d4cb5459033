/*
 * Fetches download info for an issue guid and delivers it as a Kovenant promise. A public entry
 * point picks the credentials, request builds a URLDownload shaped by urlType, and downloadInfo
 * queues it. On completion, the HTTP status and parser result are mapped to a DistDownloadInfo or
 * an Error.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.nio.charset.Charset
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class DistDownloadInfoNetworkGateway(
        private val url: URL,
        private val urlType: EditionsDownloadInfoUrlType,
        private val appdataNetworking: IAppdataNetworking,
        private val iapTokenProvider: (() -> String?)?,
        private val variants: Array<String>
) {
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        ENTITLEMENTS_INVALID,
        UNKNOWN;

        /**
         * Enum constants are singletons, so this field is shared by every caller and holds
         * whichever exception was set last; reading it before any set throws.
         */
        lateinit var exception: Exception
        fun exception(e: Exception): Error {
            exception = e
            return this
        }
    }

    /**
     * The listener settles the deferred once on completion, and the promise is returned as soon as
     * the download is queued.
     */
    private fun downloadInfo(download: URLDownload): Promise<DistDownloadInfo, Error> {
        val deferred = deferred<DistDownloadInfo, Error>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val responseData = download.responseAsUTF8String
                // A null body counts as a network failure whatever the status code.
                if (responseData == null) {
                    deferred.reject(Error.NETWORK.exception(Exception(exception)))
                } else {
                    // Integer division groups statuses: 200 and 204 both give 2, so any 2xx body
                    // goes to the parser.
                    if (download.httpStatusCode / 100 == 2) {
                        val result = DistDownloadInfoParser.parse(responseData)
                        when (result) {
                            DistDownloadInfoParser.Result.OK -> {
                                result.downloadInfo?.let { deferred.resolve(it) }
                                        ?: deferred.reject(Error.UNKNOWN.exception(Exception("got invalid result")))
                            }
                            DistDownloadInfoParser.Result.PARSING_FAILED -> {
                                deferred.reject(Error.UNKNOWN.exception(Exception("could not parse response")))
                            }
                            DistDownloadInfoParser.Result.INVALID_ENTITLEMENT -> {
                                deferred.reject(Error.ENTITLEMENTS_INVALID.exception(Exception("invalid entitlements")))
                            }
                        }
                    } else if (download.httpStatusCode == 401) {
                        // 401 maps to expired and 403 to missing entitlements; other statuses with
                        // a body fall back to NETWORK.
                        deferred.reject(Error.ENTITLEMENTS_EXPIRED.exception(Exception(exception)))
                    } else if (download.httpStatusCode == 403) {
                        deferred.reject(Error.NO_ENTITLEMENTS.exception(Exception(exception)))
                    } else {
                        deferred.reject(Error.NETWORK.exception(Exception(exception)))
                    }
                }
            }
        })
        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }

    private fun request(guid: String, jwt: String? = null, blob: String? = null): URLDownload {
        var permittedVariants = ""
        // Joins variants with commas, e.g. ["a", "b"] becomes "a,b"; an empty array gives an empty
        // string.
        for (variant in variants) {
            if (permittedVariants.isNotEmpty()) {
                permittedVariants += ","
            }
            permittedVariants += variant
        }
        // Uri.encode returns null for null input, which the ?.let calls below use to drop absent
        // fields; an empty string still yields an empty field.
        val escapedGuid = Uri.encode(guid)
        val escapedVariants = Uri.encode(permittedVariants)
        val escapedBlob = Uri.encode(blob)
        val escapedJwt = Uri.encode(jwt)
        val escapedIapToken = Uri.encode(iapTokenProvider?.invoke())

        // EDITIONS mode requests <url>/<guid>.json with accepted_variants as a query parameter and
        // sends only the JWT, as a Bearer header.
        if (urlType === EditionsDownloadInfoUrlType.EDITIONS) {
            val url = Uri.parse(url.toString()).buildUpon()
                    .appendPath("$guid.json")
                    .appendQueryParameter("accepted_variants", permittedVariants)
                    .build()
            val download = appdataNetworking.downloadToMemory(URL(url.toString()))
            if (jwt != null) {
                download.setRequestHeader("Authorization", "Bearer $jwt")
            }
            return download
        } else {
            // Any other type posts a form-encoded body to the configured URL, with guid and
            // variants always present.
            val download = appdataNetworking.downloadToMemory(url)
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.requestMethod = URLDownload.RequestMethod.POST
            val iapToken = escapedIapToken?.let { "&iapverify=$it" } ?: ""
            val blobPayload = escapedBlob?.let { "&blob=$it" } ?: ""
            val jwtPayload = escapedJwt?.let { "&jwt=$it" } ?: ""
            // Example: guid g1, variants a and b, blob x, no JWT and no IAP token give
            // issue_guid=g1&accepted_variants=a%2Cb&blob=x.
            var payload = ("issue_guid=$escapedGuid&" +
                    "accepted_variants=$escapedVariants" +
                    blobPayload +
                    jwtPayload +
                    iapToken).toByteArray(Charset.forName("UTF-8"))
            download.bytesToUpload = payload
            return download
        }
    }

    /**
     * No credentials are passed, though a POST body still carries an IAP token if the provider
     * returns one.
     */
    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid))
    }

    fun downloadInfoWithAuthorizationBlob(guid: String, blob: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, blob = blob))
    }

    fun downloadInfoWithJwt(guid: String, jwt: String): Promise<DistDownloadInfo, Error> {
        return downloadInfo(request(guid, jwt))
    }
}
