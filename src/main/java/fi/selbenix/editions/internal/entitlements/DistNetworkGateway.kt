package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executor

/**
 * DistNetworkGateway requests issue entitlements from the issues authorization URL
 * through appdata networking, attaching the available authorization headers.
 */
class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val issuesAuthorizationUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor) {

    enum class Error {
        /** No response, or an unexpected HTTP status */
        NETWORK,

        /** HTTP 4xx (other than 403) while a JWT was sent */
        ENTITLEMENTS_EXPIRED,

        /** HTTP 4xx while no JWT was sent */
        ENTITLEMENTS_INVALID,

        /** HTTP 403 while a JWT was sent */
        NO_ENTITLEMENTS,

        /** The response could not be parsed */
        UNKNOWN;

        /**
         * Stores the cause on the shared enum constant and returns that constant, so every Result
         * holding the same constant sees whichever cause was set most recently.
         */
        fun exception(cause: Exception) = { this.apply { exception = cause } }.invoke()
        lateinit var exception: Exception
    }

    /**
     * Built only through the two factories, so a Result holds either a response with its string or
     * an error, never both.
     */
    class Result private constructor(
        private val _response: DistAuthorizationResponse? = null,
        private val _responseString: String? = null,
        private val _error: Error? = null,
        val didTryAuthentication: Boolean
    ) {
        /**
         * These accessors throw IllegalStateException when read on the wrong kind of Result: error
         * on a success, response or responseString on a failure.
         */
        val error get() = _error ?: throw IllegalStateException()
        val response get() = _response ?: throw IllegalStateException()
        val responseString get() = _responseString ?: throw IllegalStateException()

        companion object {
            fun from(response: DistAuthorizationResponse, responseString: String, didTryAuthentication: Boolean)
                = Result(response, responseString, null, didTryAuthentication)
            fun from(error: Error, didTryAuthentication: Boolean)
                = Result(null, null, error, didTryAuthentication)
        }
    }

    /**
     * Create a request to dist.
     * @param googlePlayReceipt If not null, request will be sent to dist using the POST method,
     *                          with googlePlayReceipt in the body of the request.
     */
    fun entitlements(googlePlayReceipt: String? = null): Promise<Result, Result> {
        // Headers, body and method must all be set on this download before queueDownload below
        // starts it.
        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)

        // JWT takes precedence over the legacy Authorization header.
        // Nothing is set when neither is available.
        var didTryAuthentication = false

        // Read once here; this same value is used later to choose between the JWT-specific and the
        // invalid-entitlements errors.
        val jwt = jwtProvider?.jwt
        val legacyAuth = httpAuthorizationProvider()
        // isNullOrBlank means an empty or whitespace-only JWT falls through to the legacy header.
        if (!jwt.isNullOrBlank()) {
            download.setBearerToken(jwt)
            didTryAuthentication = true
        } else if (!legacyAuth.isNullOrBlank()) {
            download.setRequestHeader("Authorization", legacyAuth)
            didTryAuthentication = true
        }

        // maggio token, if we have one, append it
        val maggioToken = maggioTokenProvider()
        // Sent in addition to whichever Authorization header was chosen above.
        if (!maggioToken.isNullOrBlank()) {
            download.setRequestHeader("X-MAGGIO-TOKEN", maggioToken)
        }

        // A non-null receipt, even an empty one, switches the request to a form-encoded POST.
        if (googlePlayReceipt != null) {
            @Suppress("SpellCheckingInspection")
            val httpBody = "googleplayreceipt=$googlePlayReceipt"
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.setBytesToUpload(httpBody.toByteArray(Charset.forName("UTF-8")))
            download.setRequestMethod(URLDownload.RequestMethod.POST)
        } else {
            download.setRequestMethod(URLDownload.RequestMethod.GET)
        }

        // Settled exactly once per request: resolved only on a parsed 2xx, rejected in every other
        // case.
        val deferred = deferred<Result, Result>()

        download.setListener(object: URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean,
                                      connectionFailedException: Exception?) {
                @Suppress("SENSELESS_COMPARISON")
                val responseString = download.responseAsUTF8String
                // A missing body is rejected as NETWORK before any status code is examined.
                if (responseString == null) {
                    // No response body, treated as a network failure
                    deferred.reject(Result.from(Error.NETWORK.exception(Exception(connectionFailedException)),
                            didTryAuthentication))
                } else {
                    // Integer division accepts the whole 200–299 range, e.g. 204 / 100 == 2.
                    if (download.httpStatusCode / 100 == 2) {
                        // Parsing runs on the background executor, and the promise is then settled
                        // on the main thread so callbacks run there.
                        backgroundExecutor.execute {
                            val response = DistAuthorizationResponseParser.parseResponse(responseString)
                            mainThreadExecutor.execute {
                                if (response != null) {
                                    deferred.resolve(Result.from(
                                            response, responseString, didTryAuthentication))
                                } else {
                                    deferred.reject(Result.from(Error.UNKNOWN.exception(
                                            Exception("could not parse response")),
                                            didTryAuthentication))
                                }
                            }
                        }
                    } else if (download.httpStatusCode == 403) {
                        // The 403 branch must stay before the general 4xx check, or 403 would be
                        // reported as ENTITLEMENTS_EXPIRED.
                        if (jwt != null) {
                            // The JWT was accepted but grants no entitlements
                            deferred.reject(Result.from(Error.NO_ENTITLEMENTS.exception(Exception(connectionFailedException)),
                                    didTryAuthentication))
                        } else {
                            // No JWT was sent
                            deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(connectionFailedException)),
                                    didTryAuthentication))
                        }
                    } else if (download.httpStatusCode / 100 == 4) {
                        if (jwt != null) {
                            // The JWT was rejected, treated as expired
                            deferred.reject(Result.from(Error.ENTITLEMENTS_EXPIRED.exception(Exception(connectionFailedException)),
                                    didTryAuthentication))
                        } else {
                            // No JWT was sent
                            deferred.reject(Result.from(Error.ENTITLEMENTS_INVALID.exception(Exception(connectionFailedException)),
                                    didTryAuthentication))
                        }
                    } else {
                        // Covers 1xx, 3xx and 5xx statuses.
                        deferred.reject(Result.from(Error.NETWORK.exception(Exception(connectionFailedException)),
                                didTryAuthentication))
                    }
                }
            }
        })

        appdataNetworking.queueDownload(download, true)
        return deferred.promise
    }

}
