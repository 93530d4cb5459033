/*
 * Each call to configure replaces the downloader with a new one around the given queue.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.interfaces.IUrlDownloadQueue

/**
 * Process-wide promise downloader; configure must run before promiseDownloader() is called.
 */
object PromiseDownloaderHolder {
    private var promiseDownloader: PromiseDownloader? = null

    fun configure(downloadQueue: IUrlDownloadQueue) {
        promiseDownloader = PromiseDownloader(downloadQueue)
    }

    /**
     * Throws instead of returning null, so a missing configure shows up at the first use.
     */
    fun promiseDownloader(): PromiseDownloader =
        promiseDownloader ?: throw IllegalStateException("PromiseDownloaderHolder is not configured")
}
