/*
 * Listens for download broadcasts, ignores any that are not for its issue, and turns each action
 * into DownloadProgressListener calls. expectedTotalBytes carries state across broadcasts: the
 * first positive expected size is kept and reused for later progress and completion reports. It is
 * reset when a download starts, completes or ends. The open-failed, ready and pause actions also
 * run the downloadEnded callback. The receiver only gets these actions if it is registered with
 * progressFilter.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: (() -> Unit)
) : BroadcastReceiver() {
    /**
     * Zero means the total size is not yet known.
     */
    private var expectedTotalBytes = 0L
    /**
     * Set after the first failure is reported, and never cleared in this class. Later failure
     * broadcasts to the same receiver skip the listener unless a caller resets it.
     */
    var notifiedError = false

    companion object {
        /**
         * Builds a new filter on each access, covering exactly the six actions handled in
         * onReceive.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE").apply {
                addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
            }
    }

    /**
     * Runs the callback first and clears the byte total afterwards.
     */
    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Every received broadcast must carry a parseable UUID string extra before the issue check
        // can run.
        val uuid = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        if (issueId != uuid) {
            return
        }

        when (action) {
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                expectedTotalBytes = 0
                listener.editionWillStartDownload(uuid)
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                val progressPercent = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0)
                val downloadedBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES",
                                                           0f)
                val totalBytes = intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES",
                                                      0f)
                // Takes the total only once, for example 2,000,000 from the first positive report.
                // Later differing totals are ignored until a reset.
                if (expectedTotalBytes == 0L && totalBytes > 0) {
                    expectedTotalBytes = totalBytes.toLong()
                }
                // A percent of 45 becomes 0.45f. The float byte count is truncated to a Long.
                listener.editionDownloadProgress(uuid,
                                                 progressPercent / 100f,
                                                 downloadedBytes.toLong(),
                                                 expectedTotalBytes,
                                                 false)
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> {
                // Reports completion as fully downloaded, using the stored total for both byte
                // counts. That gives 0 and 0 if no total was ever seen.
                listener.editionDownloadProgress(uuid,
                                                 1f,
                                                 expectedTotalBytes,
                                                 expectedTotalBytes,
                                                 true)
                expectedTotalBytes = 0
            }

            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED" -> {
                // Runs before the notifiedError check, so every failure broadcast ends the
                // download, even when the listener is not called again.
                onDownloadEnded()
                val message = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE")
                // A missing or empty message gives a null exception rather than one with a blank
                // message.
                val e = if (message?.isNotEmpty() == true) Exception(message) else null
                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, e)
                    notifiedError = true
                }
            }

            "fi.selbenix.maggio.library.intent.action.ISSUE_READY" -> {
                onDownloadEnded()
                listener.editionDidDownload(uuid)
            }

            "fi.selbenix.maggio.library.intent.action.PAUSE" -> {
                // A pause ends the download without any listener callback.
                onDownloadEnded()
            }
        }
    }
}
