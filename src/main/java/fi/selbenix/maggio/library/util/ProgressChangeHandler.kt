/*
 * Receives download broadcasts for publications and finds the view holder for the UUID carried in
 * each intent. It moves that holder between start, progress, waiting and done states and echoes
 * most events to an optional listener. progressFilter builds a filter with the six actions
 * onReceive handles. Broadcasts for publications that have no view holder are dropped.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import java.util.UUID

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {
    /**
     * The listener hears start, progress and done, but not the completed action.
     */
    interface SimpleListener {
        fun onDownloadStart(publicationUUID: UUID)
        fun onDownloadDone(publicationUUID: UUID)
        fun onDownloadProgress(publicationUUID: UUID)
    }

    var simpleListener: SimpleListener? = null

    companion object {
        /**
         * The getter builds a new IntentFilter on each access.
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

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The UUID extra is required, because UUID.fromString throws IllegalArgumentException on a
        // malformed string.
        val publicationUUID = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        // With no view holder there is neither a view update nor a listener call.
        val viewHolder = viewHolderProvider.getIssueViewHolder(publicationUUID) ?: return

        // Open failed, ready and pause all end the download display the same way, through done.
        when (action) {
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED", "fi.selbenix.maggio.library.intent.action.ISSUE_READY", "fi.selbenix.maggio.library.intent.action.PAUSE" -> {
                viewHolder.done()
                simpleListener?.onDownloadDone(publicationUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                // Progress defaults to 0 when the extra is missing, and the speed string may be
                // null.
                viewHolder.updateDownloadingProgress(intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0), intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING"))
                simpleListener?.onDownloadProgress(publicationUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                viewHolder.start()
                simpleListener?.onDownloadStart(publicationUUID)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> {
                // Completed only sets the holder to waiting and does not notify the listener.
                viewHolder.waiting()
            }
        }
    }
}
