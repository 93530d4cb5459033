/*
 * Refreshes the issue catalog after library syncs and reports the resulting edition ids.
 * updateEditions stores a callback and starts an issue sync. When a local SYNC_END broadcast of
 * the issues type arrives, the catalog is updated. The catalog's onCatalogUpdated notification
 * then passes all current issue ids to the stored callback. The catalog listener and the broadcast
 * receiver are both registered during construction.
 */
package fi.selbenix.editions.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.SyncBroadcaster

import java.util.UUID

internal class EditionUpdater(
        private val context: Context,
        private val librarySync: LibrarySync,
        private val issueCatalog: IssueCatalog) : IssueCatalog.Listener  {
    /**
     * Only one callback is held. A later updateEditions replaces it, and it is never cleared, so
     * catalog updates from any source keep invoking it.
     */
    private var notifyCallback: ((newEditions: Array<UUID>) -> Unit)? = null
    private val broadcastReceiver: BroadcastReceiver

    init {
        issueCatalog.addListener(this)

        val intentFilterSync = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if ("fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action) {
                    // Only a sync end whose type extra equals SYNC_TYPE_ISSUES refreshes the catalog.
                    // A missing extra defaults to 0 and is ignored.
                    if (SyncBroadcaster.SYNC_TYPE_ISSUES == intent.getIntExtra(
                                    "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE",
                                    0
                            ) ) {
                        issueCatalog.updateIssues()
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilterSync)
    }

    /**
     * Does nothing until updateEditions has set a callback.
     */
    override fun onCatalogUpdated() {
        notifyCallback?.let {
            it(issueCatalog.allIssueUuids())
        }
    }

    /**
     * Issue-information updates are deliberately not forwarded to the callback.
     */
    override fun onIssuesInformationUpdated() {
    }

    fun updateEditions(callback: (newEditions: Array<UUID>) -> Unit) {
        notifyCallback = callback
        librarySync.syncIssues()
    }
}
