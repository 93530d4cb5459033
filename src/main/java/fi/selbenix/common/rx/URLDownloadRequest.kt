/*
 * Only url is required; the rest default to GET, no extra headers and no timeout.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * What URLSingleFactory downloads: the URL, the method, extra headers and a timeout given in
 * milliseconds.
 */
class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    timeout: Int? = null,
) {
    /**
     * A timeout of 15000 becomes 15000L; null stays null.
     */
    val timeoutInMilliseconds: Long? = timeout?.toLong()
}
