/*
 * Wraps a download queue so each queued URLDownload yields a Kovenant promise. queue sets itself
 * as the download's listener, stores a deferred keyed by the download and hands the download to
 * the queue. onCompletion then takes that deferred out and resolves or rejects it. A deferred is
 * removed before it is settled, so it settles at most once.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.util.HashMap
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class PromiseDownloader(private val downloadQueue: IUrlDownloadQueue) : URLDownload.Listener() {
    /**
     * Keyed by the download's equals and hashCode, so queueing the same download again replaces
     * its earlier deferred.
     */
    private val downloads = HashMap<URLDownload, Deferred<URLDownload, Exception>>()
    val urlDownloadFactory: UrlDownloadFactory = downloadQueue.urlDownloadFactory

    fun queue(download: URLDownload, force: Boolean = false): Promise<URLDownload, Exception> {
        download.setListener(this)

        val deferred = deferred<URLDownload, Exception>()
        downloads.put(download, deferred)
        downloadQueue.queueDownload(download, force)

        return deferred.promise
    }

    /**
     * Removes the entry as it returns it, so a second completion for the same download finds
     * nothing and is ignored.
     */
    private fun promiseForDownload(download: URLDownload): Deferred<URLDownload, Exception>? = downloads[download]?.let {
        downloads.remove(download)
        return it
    }

    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
        promiseForDownload(download)?.let {
            if (success) {
                it.resolve(download)
            } else {
                // A failure reported without an exception is rejected with a generic one.
                it.reject(error ?: Exception("Error downloading article"))
            }
        }
    }
}
