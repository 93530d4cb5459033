/*
 * Runs a conditional HTTP download through a queue, sending the stored etag in If-None-Match and
 * saving the new etag after a success. The caller's Delegate supplies and stores the etag, and it
 * receives one of three results. The companion's result function maps the HTTP status to that
 * result. An isDownloading flag is set before queueing and cleared on completion, and calls made
 * while a request is in flight are dropped.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

/**
 * Wraps around [URLDownload] to perform requests using etag caching.
 */
class EtagDownload(private val download: URLDownload, private val downloadQueue: IUrlDownloadQueue) {
    interface Delegate {
        fun getEtag(): String?
        fun setEtag(etag: String?)
        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    enum class Result {
        SUCCESS, NOT_MODIFIED, FAILED
    }

    private var isDownloading = false

    fun download(delegate: Delegate) {
        // Repeated calls while one download is pending return without queueing it and without
        // calling the delegate.
        if (isDownloading) return

        download.setRequestHeader("If-None-Match", delegate.getEtag())

        // Force non-resumed downloads
        download.setCanTryResume(false)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // This is cleared before the delegate is called, so onDownloadCompleted may start
                // another download without it being dropped.
                isDownloading = false

                val result = result(download, success)

                // The etag is stored only on a successful 200 or 206, so a 304 keeps the previous
                // etag.
                if (result == Result.SUCCESS) {
                    delegate.setEtag(download.etag)
                }

                val downloadError = Exception("Unknown error in download. HTTP status code: " + download.httpStatusCode)

                // The exception passed to the listener is logged when present; otherwise the
                // status-code message is logged.
                if (result == Result.FAILED) {
                    Log.error(e ?: downloadError)
                }

                delegate.onDownloadCompleted(download, result)
            }
        })

        isDownloading = true
        downloadQueue.queueDownload(download)
    }

    companion object {
        /**
         * For example, status 304 gives NOT_MODIFIED even when success is false, while 200 with
         * success false gives FAILED.
         */
        fun result(download: URLDownload, success: Boolean): Result {
            val isOk = (download.httpStatusCode == 200)
            val isPartial = (download.httpStatusCode == 206)
            val isNotModified = (download.httpStatusCode == 304)

            return when {
                success && (isOk || isPartial) -> Result.SUCCESS
                isNotModified -> Result.NOT_MODIFIED
                else -> Result.FAILED
            }
        }
    }
}
