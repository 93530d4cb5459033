/*
 * Reacts to a push notification that names an issue by downloading that issue without opening it.
 * handleNotification accepts the data only when it has an issue_guid and the user allows visible
 * push notifications. It then starts a config sync at once if the app state is OK, or waits for
 * onAppStateChanged to report OK. A local SYNC_END receiver loads the entry for the stored guid,
 * and onIssuesLoaded checks access and starts the download. Every ending path calls cleanAndClose,
 * which detaches and pauses the loader and unregisters the receiver.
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
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.SingleIssueLoader
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder

import java.util.UUID

class NotificationIssueDownloader(
    val context: Context
) : IssueLoader.IssueLoaderListener, IssueDownloader.DownloadCallbacks,
    MaggioStandalone.AppStateListener, PushNotificationDataHandler {
    private val appConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val userProfile = UserProfile.newInstance(context)
    private val maggioStandalone = MaggioStandalone
    private val noDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    /**
     * Assigned in handleNotification before any sync starts, and read by the receiver; reading it
     * before that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var issueGuid: String
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    private var issueLoader: SingleIssueLoader? = null

    private var issue: CatalogEntry? = null

    private fun configureSyncListener() {
        val syncBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                // Only a sync end of type SYNC_TYPE_ISSUES triggers the lookup; any other type keeps
                // waiting with the receiver registered.
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    issueLoader = SingleIssueLoader(issueGuid)
                    issueLoader?.setListener(this@NotificationIssueDownloader)
                    issueLoader?.refresh()
                }
            }
        }

        syncLocalBroadcastManager = LocalBroadcastManager.getInstance(context)
        syncLocalBroadcastManager?.registerReceiver(syncBroadcastReceiver, IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END"))
        this.syncBroadcastReceiver = syncBroadcastReceiver
    }

    private fun startSync() {
        configureSyncListener()
        appConfigUpdater.syncAppConfig()
    }

    private fun cleanAndClose() {
        closeIssueLoader()
        syncBroadcastReceiver?.let { syncLocalBroadcastManager?.unregisterReceiver(it) }
    }

    private fun closeIssueLoader() {
        issueLoader?.setListener(null)
        issueLoader?.pause()
    }

    // PushNotificationDataHandler
    override fun handleNotification(data: Map<String, String>) {
        val guid = data["issue_guid"]
        // A null profile counts as notifications disabled. In that case, or when the payload has
        // no issue_guid, nothing happens.
        val notificationsEnabled = userProfile?.areUserVisiblePushNotificationsEnabled() ?: false
        if (guid != null && notificationsEnabled) {
            issueGuid = guid
            // When the state is not OK, this object registers itself as a listener and
            // onAppStateChanged starts the sync later. A second notification arriving meanwhile
            // overwrites issueGuid.
            when (maggioStandalone.state) {
                AppState.OK -> startSync()
                else -> maggioStandalone.addAppStateListener(this)
            }
        }
    }

    // IssueDownloader.DownloadCallbacks
    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        // The issue is only downloaded, never opened, so reaching this callback just ends the run.
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
        // Passes the entry recorded in onIssuesLoaded to the processor before cleaning up.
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
        // Without HAS_ACCESS no download starts and the run ends. With access, only the first
        // loaded entry is downloaded.
        if (MultiEntitlementsProviderHolder.multiEntitlementsProvider.accessToIssue(entry) != IssueAccess.HAS_ACCESS) {
            cleanAndClose()
            return
        }
        IssueDownloader.INSTANCE.download(entry.uuid, this)
        issue = entry
        // The receiver stays registered after this; only a download callback unregisters it.
        closeIssueLoader()
    }

    // MaggioStandalone.AppStateListener
    override fun onAppStateChanged(appState: AppState, jsonTransformException: String?) {
        if (appState == AppState.OK) {
            // The listener removes itself before syncing, so later changes to OK do not start
            // another sync.
            maggioStandalone.removeAppStateListener(this)
            startSync()
        }
    }

    companion object : PushNotificationDataHandlerDataKeyProvider {
        /**
         * This is a getter, so each read builds a new one-element array holding the single key
         * that handleNotification reads from the payload.
         */
        override val dataKeys: Array<String> get() = arrayOf("issue_guid")
    }
}
