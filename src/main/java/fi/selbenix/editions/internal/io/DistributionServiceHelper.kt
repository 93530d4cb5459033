package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

/**
 * Helper class for URL download management
 *
 * Provides various convenience methods for starting the different types of requests supported by the API
 *
 * @param serverName The name of the server
 */
class DistributionServiceHelper @JvmOverloads constructor(
    serverName: String?,
    internal val downloadQueue: IUrlDownloadQueue,
    internal val contentEndpointTemplate: String,
    internal val versionPrefix: String, internal val authorization: String? = null,
    internal val etag: String? = null,
    internal val editionsIssuesListUrl: String? = null
) {

    /** Callback interface for service callbacks */
    interface DistributionServiceCallback {
        /**
         * Called upon completion of the operation
         *
         * @param download The download that was executed
         * @param success Whether the operation was successful
         * @param exception If the operation failed, an exception describing the failure. Otherwise, null.
         */
        fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?)
    }

    /**
     * Computed once from serverName and the template, and shared by every request that uses
     * getUrlDownloadForPath.
     */
    private val urlString: String = formatEndpoint(serverName, contentEndpointTemplate)

    /**
     * The argument is used as a complete URL, not as a path under urlString.
     */
    private fun getUrlDownload(path: String) = configureUrlDownload(
        path,
        downloadQueue,
        etag,
        authorization
    )

    /**
     * Every request built through here carries the same etag and authorization given to the
     * constructor.
     */
    private fun getUrlDownloadForPath(pathFormat: String) = configureUrlDownload(
        urlString,
        pathFormat,
        downloadQueue,
        etag,
        authorization
    )

    private fun performAuthenticateRequest(
        authorizationHeader: String,
        callback: DistributionServiceCallback?
    ): Cancelable {
        // The Authorization header set here is in addition to any authorization passed to
        // configureUrlDownload.
        val download = getUrlDownloadForPath("authenticate/")
        download.setRequestHeader("Authorization", authorizationHeader)

        // The interceptor returns true for every response, so all responses, including error
        // statuses, go on to the callback path.
        download.setResponseInterceptor { _, _, _ -> true }

        configureCallback(download, callback)
        downloadQueue.queueDownload(download)

        return download
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback?): Cancelable {
        // A configured editionsIssuesListUrl replaces the versioned endpoint entirely. Only when
        // it is null does the request fall back to the server path.
        var urlDownload = editionsIssuesListUrl?.let { getUrlDownload(it); }

        if (urlDownload == null) {
            val path =
                String.format(Locale.US, "%sissues_metadata.json", versionPrefix)
            urlDownload = getUrlDownloadForPath(path)
        }

        configureCallback(urlDownload, callback)

        downloadQueue.queueDownload(urlDownload)

        return urlDownload
    }

    /**
     * Performs a API authentication request using the given "Authorization" header value
     *
     * @param authorizationHeader The value for the "Authorization" header, for example:
     *
     *  * "Basic <email>:<password>"
     *  * "Bearer <token>"
     * @param callback The callback that will be called on operation success or failure.
     * @return a [Cancelable] that can be used to cancel the download
     */
    fun performAuthenticateRequestWithAuthorizationHeader(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // The header value is sent exactly as given, with no scheme prefix added.
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    /**
     * Performs a API authentication request using these given basic auth credentials.
     *
     * @param basicAuthorization The value used as the "Authorization" header
     * @param callback The callback that will be called on operation success or failure.
     * @return a [Cancelable] that can be used to cancel the download
     */
    fun performAuthenticateRequestWithBasicAuthorization(
        basicAuthorization: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // Identical to the header variant, so the caller must include the "Basic " scheme in the
        // value.
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    /**
     * Performs a get configuration request
     *
     * @param bundleIdentifier The bundle ID of the client
     * @param clientVersion The version of the client
     * @param buildVersion The specific build version of the client
     * @param deviceType Defines the device type and OS version for which the configuration is sought
     * @param callback The callback that will be called on operation success or failure.
     * @return a [Cancelable] that can be used to cancel the download
     */
    fun performGetAppConfigRequest(
        bundleIdentifier: String,
        clientVersion: String,
        buildVersion: String,
        deviceType: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        val download = getUrlDownloadForPath(
            appConfigPath(
                bundleIdentifier,
                clientVersion,
                buildVersion,
                deviceType
            )
        )
        // The callback is attached before queueing, so a download that finishes quickly still
        // reports to it.
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)

        return download
    }

    /**
     * Performs an issues request without any authorization.
     *
     * @param callback The callback that will be called on operation success or failure.
     * @return a [Cancelable] that can be used to cancel the download
     */
    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        // No Authorization header is added here, but the constructor's authorization, if set, is
        // still applied by configureUrlDownload.
        return performIssuesRequest(callback)
    }

    /**
     * Performs a preview app configuration request.
     *
     * @param previewIdentifier The preview identifier of the client
     * @param buildVersion The specific build version of the client
     * @param callback The callback that will be called on operation success or failure.
     * @param deviceType specifies the device type (e.g "phone" or "tablet")
     * @return a [Cancelable] that can be used to cancel the download
     */
    fun performGetPreviewAppConfigRequest(
        previewIdentifier: String,
        buildVersion: String,
        callback: DistributionServiceCallback,
        deviceType: String
    ): Cancelable {
        val download = getUrlDownloadForPath(
            previewAppConfigPath(
                previewIdentifier,
                buildVersion,
                deviceType
            )
        )
        configureCallback(download, callback)
        downloadQueue.queueDownload(download)

        return download
    }
}

/**
 * Forwards every completion, successful or not, to the callback; the error is null when the
 * download reports none.
 */
fun configureCallback(download: URLDownload, callback: DistributionServiceHelper.DistributionServiceCallback?) {
    download.setListener(object : URLDownload.Listener() {
        override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
            callback?.onRequestFinished(download, success, error)
        }
    })
}

/**
 * Appends [path] to [baseUrl], handling an ending slash or no slash automatically, so that the end result is always the same.
 */
fun appendPathToURL(baseUrl: String?, path: String): String =
    if (baseUrl.isNullOrEmpty()) "/$path"
    else if (baseUrl[baseUrl.length - 1] == '/') "$baseUrl$path"
    else "$baseUrl/$path"

fun configureUrlDownload(baseUrl: String, path: String, downloadQueue: IUrlDownloadQueue, eTag: String? = null, accessToken: String? = null): URLDownload {
    // Throws IllegalStateException when the joined string does not parse as a URL, instead of
    // returning null.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path)) ?: error("Invalid URL.")
    return configureDownload(url, downloadQueue, eTag, accessToken)
}

fun configureUrlDownload(url: String, downloadQueue: IUrlDownloadQueue, eTag: String? = null, accessToken: String? = null): URLDownload {
    val urlFromString = URLDownload.getUrlFromString(url) ?: error("Invalid URL.")
    return configureDownload(urlFromString, downloadQueue, eTag, accessToken)
}

fun configureDownload(url: URL, downloadQueue: IUrlDownloadQueue, eTag: String? = null, accessToken: String? = null): URLDownload {
    val download = downloadQueue.getUrlDownloadFactory().downloadToMemory(url)
    // Read timeout in milliseconds: 60 * 1000 = 60000, one minute.
    download.readTimeout = 60 * 1000
    if (eTag != null) {
        // With a stored ETag the server may answer 304 Not Modified instead of resending the body.
        download.setRequestHeader("If-None-Match", eTag)
    }

    if (accessToken != null) {
        // The token is sent as the whole header value, with no scheme prefix added here.
        download.setRequestHeader("Authorization", accessToken)
    }
    return download
}

fun appConfigPath(bundleIdentifier: String, clientVersion: String, buildVersion: String, deviceType: String): String {
    // Values are inserted without URL encoding, so they must not contain '&', '=' or spaces.
    return "?bundle_identifier=$bundleIdentifier&client_version=$clientVersion&build_version=$buildVersion&device_type=$deviceType"
}

fun previewAppConfigPath(bundleIdentifier: String, buildVersion: String, deviceType: String): String {
    return "?preview_identifier=$bundleIdentifier&build_version=$buildVersion&device_type=$deviceType"
}

/**
 * Absolute http or https endpoints pass through unchanged; anything else, including null, is
 * substituted into format, e.g. "%s" with null gives "null".
 */
fun formatEndpoint(endpoint: String?, format: String): String =
    if (endpoint != null && (endpoint.startsWith("http://") || endpoint.startsWith("https://"))) endpoint
    else String.format(Locale.ENGLISH, format, endpoint)
