package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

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
