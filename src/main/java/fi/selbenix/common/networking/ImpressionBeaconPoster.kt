/*
 * Sends impression beacon URLs through a pluggable sender function, calling it once per URL in
 * list order. The companion builds a sender that queues a plain URLDownload for each URL, with a
 * listener that ignores the outcome.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

typealias ImpressionBeaconSender = (URL) -> Unit

class ImpressionBeaconPoster(private val callBeacon: ImpressionBeaconSender) {
    fun postToBeacons(urls: List<URL>) {
        for (url in urls) {
            callBeacon(url)
        }
    }

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            // Each call builds a fresh download, and failures are neither logged nor retried.
            return ImpressionBeaconPoster() { url ->
                val urlDownload = URLDownload(url, null)
                urlDownload.setListener(object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                        // Beacon responses are not used
                    }
                })
                queue.queueDownload(urlDownload)
            }
        }
    }
}
