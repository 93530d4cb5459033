/*
 * Synchronizes the issue list either through an editions list provider, when one can be created,
 * or through an anonymous get-issues request to the distribution service. syncIssues posts the
 * start broadcast. A provider's update result, or the downloaded reply handled on the background
 * executor, then leads to IssueCatalog.updateIssues on the UI thread and an end broadcast. A 200
 * body is written to the issues JSON file before the catalog is refreshed, while a 304 counts as
 * success. The stored etag is replaced only after a successful catalog update and is cleared when
 * a reply is empty or fails to load.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster.Companion.SYNC_TYPE_ISSUES
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.net.HttpURLConnection
import java.util.Date
import java.util.HashSet
import java.util.concurrent.Executor

class LibrarySync internal constructor(
    val context: Context,
    val distributionServiceProvider: DistributionServiceProvider,
    val backgroundExecutor: Executor,
    val issueCatalog: IssueCatalog,
    val syncBroadcaster: SyncBroadcaster,
    val isMaggioEnabledProvider: () -> Boolean,
    val canSyncIssuesProvider: () -> Boolean,
    val issuesEtagStore: IssuesEtagStore,
    val storageLocationProvider: () -> StorageOption,
    val errorReporter: ((String, Throwable?) -> Unit)?,
    val editionsListProviderFactory: () -> EditionsListProvider?,
    val onIssuesUpdatedCallback: ((String, Boolean) -> Unit)? = null
) {

    companion object {
        /**
         * Preferences key for the time, in milliseconds, of the last distribution service reply
         * with status 200 or 304, kept in the default shared preferences.
         */
        const val KEY_LAST_SYNC_TIMESTAMP = "LibrarySync.lastSyncTimestamp"
    }

    private val mainExecutor: UiThreadExecutor = UiThreadExecutor
    /**
     * Distribution service downloads still in flight: added once the request call returns and
     * removed when its callback runs, so cancelUpdates only reaches requests whose callback has
     * not fired yet.
     */
    private val currentRequests: HashSet<Cancelable> = HashSet()

    /**
     * Created lazily by syncIssues; while the factory keeps returning null it is asked again on
     * each sync.
     */
    private var editionsListProvider: EditionsListProvider? = null

    private fun broadcastOnSyncFinished(success: Boolean) {
        mainExecutor.execute {
            syncBroadcaster.broadcastEndSync(SYNC_TYPE_ISSUES, success)
        }
    }

    /**
     * Runs on the background executor and is synchronized, so two replies are handled one at a
     * time. Example: an empty 304 reply passes the empty-body check, broadcasts success and stores
     * the current time.
     */
    @Synchronized private fun onSyncIssuesRequestCompleted(download: URLDownload, success: Boolean, e: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", e)
            broadcastOnSyncFinished(false)
            return
        }
        val code: Int = download.httpStatusCode
        val data: ByteArray = download.downloadedBytes

        // An empty body is never parsed. A 304 reply has none and goes on to the not-modified
        // branch, but any other status with no data clears the etag, so the next request cannot
        // be answered with "not modified".
        if (data.isEmpty() && code != HttpURLConnection.HTTP_NOT_MODIFIED) {
            errorReporter?.invoke(
                "sync issues request finished with no data, but status was not 304 - status: $code, we'll clear the etag",
                null
            )
            issuesEtagStore.etag = null
            broadcastOnSyncFinished(false)
            return
        }

        try {
            val etag: String? = issuesEtagStore.etag

            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            Log.debug("status is: $code")
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    // The file location follows the storage option read when the reply arrives; a
                    // null file ends the sync with failure.
                    val file: File? = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    if (file != null) {
                        val bytesSaved = Helpers.saveBytesToDisk(file, data)
                        if (bytesSaved) {
                            // From here on, the callback of the catalog update, not this method,
                            // sets or clears the etag and sends the end broadcast.
                            mainExecutor.execute(
                                Runnable {
                                    try {
                                        issueCatalog.updateIssues { success ->
                                            onIssuesUpdatedCallback?.invoke(download.etag, success)
                                            if(success)
                                                // The etag is kept only after the catalog accepted
                                                // the saved file; on failure it is cleared instead.
                                                issuesEtagStore.etag = download.etag
                                            else{
                                                errorReporter?.invoke(
                                                    "updating issues failed, we'll clear the etag",
                                                    null)
                                                issuesEtagStore.etag = null
                                            }

                                            broadcastOnSyncFinished(success)
                                        }
                                    } catch ( e: Exception){
                                        errorReporter?.invoke("unexpected error while parsing issues", e)
                                        issuesEtagStore.etag = null
                                        broadcastOnSyncFinished(false)
                                    }

                                }
                            )
                        } else {
                            broadcastOnSyncFinished(false)
                        }
                    } else {
                        errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    }
                }
                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    Log.debug("not modified, etag: $etag")
                    broadcastOnSyncFinished(true)
                }
                else -> {
                    errorReporter?.invoke("unexpected code from issues: $code", null)
                    broadcastOnSyncFinished(false)
                }
            }

            // Written for any 200 or 304 reply once the branch above returns, while a 200's
            // catalog update may still be pending on the UI thread.
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                val currentDate = Date()
                prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, currentDate.time).apply()
            }
        } catch (e: Exception) {
            errorReporter?.invoke(
                "unexpected error while loading issues, http status: ${download.httpStatusCode}, " +
                        "expected content length: ${download.expectedTotalContentLength}, " +
                        "downloaded content length: ${download.receivedResponseLength}",
                e)
            broadcastOnSyncFinished(false)
        }
    }

    /**
     * A canceled request whose callback still fires ends the sync with failure and its reply is
     * not processed.
     */
    fun cancelUpdates() {
        for (cancelable in currentRequests) {
            cancelable.cancel()
        }
        currentRequests.clear()
    }

    /**
     * Returns without any broadcast if issues cannot be synced or the feature check answers false;
     * otherwise the start broadcast is posted before either fetch path begins.
     */
    fun syncIssues() {
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }
        if (!isMaggioEnabledProvider()) {
            return
        }

        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory()
        }

        mainExecutor.execute {
            syncBroadcaster.broadcastStartSync(SYNC_TYPE_ISSUES)
        }

        editionsListProvider?.let {
            // A non-null result means the provider path owns this sync and no etag or timestamp is
            // touched; a null result falls through to the distribution service request.
            val completable = it.update()
                .success {
                    mainExecutor.execute {
                        issueCatalog.updateIssues { success ->
                            broadcastOnSyncFinished(success)
                        }
                    }
                }
                .error { error ->
                    Log.error("Error getting issues $error")
                    broadcastOnSyncFinished(false)
                }
            if (completable != null) {
                return
            }
        }

        // No editions list provider: fetch the issues from the distribution service instead
        val callback = object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(request: URLDownload, success: Boolean, e: Exception?) {
                // Removed first, so a finished or canceled request can no longer be reached by
                // cancelUpdates.
                currentRequests.remove(request)

                if (request.isCanceled) {
                    mainExecutor.execute {
                        syncBroadcaster.broadcastEndSync(SYNC_TYPE_ISSUES, false)
                    }
                    return
                }

                // Reply handling, including the disk write, moves to the background executor.
                backgroundExecutor.execute {
                    onSyncIssuesRequestCompleted(request, success, e)
                }
            }
        }

        val request = distributionServiceProvider
            .newContentService()
            .performGetIssuesAnonymousRequest(callback)

        currentRequests.add(request)
    }
}
