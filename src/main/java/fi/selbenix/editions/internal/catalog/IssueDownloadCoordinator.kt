/*
 * Runs issue downloads through IssueDownloader one at a time, keeping the active one in
 * downloadingIssues and the rest in a first-in, first-out queue. Each Download registers its
 * ProgressChangeHandler as a local broadcast receiver only when it starts. cleanDownload
 * unregisters that receiver, drops the entry and starts the next queued download. cleanDownload is
 * reached from the progress handler's completion, from the failure and no-entitlement callbacks,
 * or from cancel.
 */
package fi.selbenix.editions.internal.catalog

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

/*
 * Coordinates the start of issue downloads, making sure that only one download happens at a time.
 */

internal class IssueDownloadCoordinator(
    context: Context
) {
    interface DownloadProgressListener {
        fun editionWillStartDownload(issueId: UUID)
        fun editionDidDownload(issueId: UUID)
        fun editionDidFailDownload(issueId: UUID, e: Exception?)
        fun editionDidFailDownloadWithNoEntitlements(issueId: UUID)
        fun editionDownloadProgress(
            issueId: UUID,
            percent: Float,
            bytesReceived: Long,
            bytesTotal: Long,
            isPrepared: Boolean
        )
    }

    private val issueDownloader = IssueDownloader.INSTANCE
    /**
     * Holds the active download; continueDownloads and downloadIssue only start a download when
     * this map is empty.
     */
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    private val queue = mutableListOf<Download>()

    internal class Download(
        val uuid: UUID,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        private var canceled: Boolean = false

        override fun cancel() {
            canceled = true
            cancelFunction()
        }

        override val isCanceled: Boolean
            get() = canceled
    }

    private fun cleanDownload(issueId: UUID) {
        val download = downloadingIssues[issueId]
        download?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(issueId)
        }

        val queuedDownload = queue.firstOrNull { it.uuid == issueId }
        queuedDownload?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }

        // Called after every removal so the queue advances; it does nothing while another download
        // is still active.
        continueDownloads()
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }

        // Start the first one in the queue if there are any
        queue.firstOrNull()?.let {
            // The oldest queued download starts next.
            queue.remove(it)
            startDownload(it)
        }
    }

    private fun startDownload(download: Download) {
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter
        )
        downloadingIssues[download.uuid] = download
        issueDownloader.download(download.uuid, download.downloadCallbacks)
    }

    fun downloadIssue(
        issueId: UUID,
        listener: DownloadProgressListener
    ): Cancelable {
        // A request for an issue that is already active or queued and not canceled returns that
        // same Download instead of starting a second one; a canceled one gets replaced.
        val previousDownload = downloadingIssues[issueId] ?: queue.firstOrNull { it.uuid == issueId }

        if (previousDownload != null && !previousDownload.isCanceled) {
            return previousDownload
        }

        // Cleans up the download once the progress handler is done with it
        val progressChangeHandler = ProgressChangeHandler(issueId, listener) {
            cleanDownload(issueId)
        }

        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
            // Set once the downloader reports the issue ready, after which a failed finish no
            // longer reaches the listener or triggers cleanup here.
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(issueId: UUID, succeed: Boolean, error: Throwable?) {
                // A failure is only forwarded if the issue was never reported ready; the error is
                // reported to the listener at most once.
                if (!onIssueReadyReceived && !succeed) {
                    if (!progressChangeHandler.notifiedError) {
                        progressChangeHandler.notifiedError = true
                        // A null error is replaced by a generic exception, and the result is then
                        // wrapped again in an Exception.
                        listener.editionDidFailDownload(issueId, Exception(error ?: Exception("Download didn't finished")))
                    }
                    cleanDownload(issueId)
                }
            }

            override fun onIssueDownloadFailedWithNoEntitlements(issueId: UUID) {
                listener.editionDidFailDownloadWithNoEntitlements(issueId)
                cleanDownload(issueId)
            }

            override fun onIssueReady(issueId: UUID, intent: Intent?) {
                onIssueReadyReceived = true
            }
        }

        // Queues whenever anything is active or waiting, so a new request never jumps ahead of
        // earlier queued ones.
        val mustQueue = downloadingIssues.isNotEmpty() || queue.isNotEmpty()
        val download = Download(
            issueId, downloadCallbacks, progressChangeHandler
        ) {
            // This is the cancel function for the Download instance
            issueDownloader.cancelDownload(issueId, false)
            // Cleaning up after cancel also starts the next queued download.
            cleanDownload(issueId)
        }

        if (mustQueue) {
            queue.add(download)
        } else {
            startDownload(download)
        }

        // If this download was queued behind waiting entries while nothing was active, this starts
        // the queue head, which may be an earlier request rather than this one.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }

        return download
    }
}
