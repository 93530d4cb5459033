/*
 * Turns a notification intent that carries an issue id and page into an opened issue.
 * openIssueFromIntent stores the id and page as a bookmark and hands startSync to
 * appStateExecutor. A local SYNC_END receiver then loads the single catalog entry. onIssuesLoaded
 * shows that entry, checks access and starts its download, and onIssueReady opens it at the
 * bookmarked page. The bookmark, loader, receiver and chosen entry are shared fields set along
 * this chain, and every ending path calls cleanAndClose to detach the loader and unregister the
 * receiver.
 */
package fi.selbenix.maggio.library.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder

import java.util.UUID

/**
 * openIssue receives the entry and the page to show, while displayIssue receives the entry as soon
 * as it is loaded, before access is checked.
 */
class NotificationIssueBookmarkOpener(
    private val context: Context,
    private val openIssue: (CatalogEntry, pageNumber: Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit
) : IssueLoader.IssueLoaderListener, IssueDownloader.DownloadCallbacks {
    private val appConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private val appStateExecutor = AppStateExecutor()
    private val noDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    /**
     * Set by openIssueFromIntent, then read by the sync receiver for the guid and by onIssueReady
     * for the page.
     */
    private var issueBookmark: IssueBookmark? = null
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    private var issueLoader: SingleIssueLoader? = null

    /**
     * Stays null until onIssuesLoaded passes the access check, so until then onIssueReady opens
     * nothing.
     */
    private var issue: CatalogEntry? = null

    data class IssueBookmark(val guid: UUID, val pageNumber: Int)

    /**
     * Returns true only when the extras hold both string keys, and false when there are no extras,
     * so the nullable result is never null here.
     */
    fun checkNotificationFromIntent(intent: Intent): Boolean? {
        val data = intent.extras
        return if (data != null) {
            data.getString("issue-guid") != null &&
                data.getString("issue-page") != null
        } else {
            false
        }
    }

    fun openIssueFromIntent(intent: Intent) {
        val data = intent.extras
        if (data != null) {
            val guid = data.getString("issue-guid")
            if (guid != null) {
                // A missing page falls back to 1, so extras with only issue-guid open page 1. A
                // non-numeric page string makes toInt throw NumberFormatException, and a malformed
                // guid makes UUID.fromString throw.
                val pageNumber = data.getString("issue-page")?.toInt() ?: 1
                val uuid = UUID.fromString(guid)
                issueBookmark = IssueBookmark(uuid, pageNumber)
                appStateExecutor.execute { startSync() }
            }
        }
    }

    private fun configureSyncListener() {
        val syncBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                // Only a sync end of type SYNC_TYPE_ISSUES starts the issue lookup; other sync ends
                // leave the receiver registered and waiting.
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    issueLoader = SingleIssueLoader(issueBookmark?.guid.toString())
                    issueLoader?.setListener(this@NotificationIssueBookmarkOpener)
                    issueLoader?.refresh()
                }
            }
        }

        syncLocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        syncLocalBroadcastManager?.registerReceiver(syncBroadcastReceiver, IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"))
        this.syncBroadcastReceiver = syncBroadcastReceiver
    }

    private fun startSync() {
        // The receiver is registered before the sync is requested, so the SYNC_END broadcast for
        // this sync cannot arrive with nothing listening.
        configureSyncListener()
        appConfigUpdater.syncAppConfig()
    }

    private fun cleanAndClose() {
        closeIssueLoader()
        syncBroadcastReceiver?.let { syncLocalBroadcastManager?.unregisterReceiver(it) }
    }

    private fun closeIssueLoader() {
        issueLoader?.setListener(null)
    }

    // IssueDownloader.DownloadCallbacks
    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        issue?.let { openIssue.invoke(it, issueBookmark?.pageNumber ?: 1) }
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
        noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(issue)
        cleanAndClose()
    }

    override fun onDownloadProcessFinished(uuid: UUID, success: Boolean, throwable: Throwable?) {
        if (!success) {
            Log.error(throwable)
        }
        cleanAndClose()
    }

    // IssueLoader.IssueLoaderListener
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }
        val entry = issues[0]
        // The entry goes to displayIssue before the access check, so it is shown even when no
        // download is started.
        displayIssue.invoke(entry)
        if (MultiEntitlementsProviderHolder.multiEntitlementsProvider.accessToIssue(entry) != IssueAccess.HAS_ACCESS) {
            cleanAndClose()
            return
        }
        IssueDownloader.INSTANCE.download(entry.uuid, this)
        issue = entry
        // Only the loader is detached here; the receiver stays registered until a download
        // callback calls cleanAndClose.
        closeIssueLoader()
    }
}
