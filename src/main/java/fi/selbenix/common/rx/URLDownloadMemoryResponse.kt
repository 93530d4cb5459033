/*
 * make reads the status and body from the download at the moment it is called, so it belongs after
 * the download has finished.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

/**
 * The result of a finished in-memory download: its HTTP status and body.
 */
class URLDownloadMemoryResponse(val statusCode: Int, val bytes: ByteArray) {
    companion object {
        fun make(download: URLDownload): URLDownloadMemoryResponse =
            URLDownloadMemoryResponse(download.httpStatusCode, download.downloadedBytes)
    }
}
