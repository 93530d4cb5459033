/*
 * Every update registers a PendingRequest, picks the preview or the regular endpoint, and maps the
 * ETag result onto finish, which runs the sync callback only on success and then the caller's
 * completion. syncAppConfig and updateAppconfig share this path and differ only in the broadcasts
 * wrapped around it. Requests are kept in a list so cancelUpdates can silence every download still
 * in flight.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.preview.util.AuthorUtils

/**
 * Downloads the app config from the distribution service and stores it through AppConfigUpdate.
 * The stored config's ETag goes with the request, so an unchanged config answers 304 and is kept.
 * After each successful update the issues are synced through onAppSyncCompletedCallback.
 */
class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val userProfile: UserProfile,
    private val onAppSyncCompletedCallback: () -> Unit,
    private val syncBroadcaster: SyncBroadcaster,
    private val appConfigUpdate: AppConfigUpdate
) {
    /**
     * An entry is added when a request starts and removed when its response arrives or when it is
     * cancelled.
     */
    private val requests = mutableListOf<PendingRequest>()

    /**
     * Pairs the cancellable download with a flag, because a callback can still arrive after
     * cancel() and must then be ignored.
     */
    private class PendingRequest {
        var cancelled = false
        var download: Cancelable? = null

        fun cancel() {
            cancelled = true
            download?.cancel()
        }
    }

    /**
     * Updates the config between a start and an end sync broadcast of type
     * SyncBroadcaster.SYNC_TYPE_APP_CONFIG; the end broadcast carries the HTTP status code.
     */
    fun syncAppConfig() {
        syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG)
        update { success, statusCode ->
            syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_APP_CONFIG, success, statusCode)
        }
    }

    /**
     * Updates the config without sync broadcasts; completion gets false when the download or the
     * storing failed. An unchanged config (304) counts as success.
     */
    fun updateAppconfig(completion: (Boolean) -> Unit) {
        update { success, _ -> completion(success) }
    }

    /**
     * Cancels the running downloads; their completions are not called.
     */
    fun cancelUpdates() {
        // Copying and clearing before cancelling means a callback fired during cancel() finds its
        // request already flagged and returns early.
        val running = requests.toList()
        requests.clear()
        running.forEach { it.cancel() }
    }

    private fun update(completion: (success: Boolean, statusCode: Int) -> Unit) {
        // With no stored config no ETag is sent, so the answer carries a full body rather than
        // 304.
        val etag = if (userProfile.hasAppConfig()) userProfile.appConfigETag else null
        val service = distributionServiceProvider.newPublicService(etag)
        val buildVersion = Librarian.getBuildVersion(context)
        val deviceType = context.getString(R.string.richiecommon_device_type)

        // Registered before the download starts so cancelUpdates can reach it; its download field
        // stays null until the service call below returns.
        val request = PendingRequest()
        requests.add(request)
        val callback = object : DistributionServiceHelper.DistributionServiceCallback {
            override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                requests.remove(request)
                // The result of a cancelled request is dropped.
                if (request.cancelled) {
                    return
                }
                val statusCode = download.httpStatusCode
                // SUCCESS stores the body and reports whether storing worked, NOT_MODIFIED reports
                // success without storing, FAILED logs and reports false; e.g. a 304 gives
                // finish(true, 304), so the sync callback runs and the end broadcast carries 304.
                when (EtagDownload.result(download, success)) {
                    EtagDownload.Result.SUCCESS -> {
                        appConfigUpdate.setAppConfig(download.responseAsUTF8String, download.etag) { stored ->
                            finish(stored, statusCode, completion)
                        }
                    }
                    EtagDownload.Result.NOT_MODIFIED -> finish(true, statusCode, completion)
                    EtagDownload.Result.FAILED -> {
                        // When the download supplies no exception, a new one naming the status
                        // code is logged instead.
                        Log.error(exception ?: Exception("App config download failed with HTTP status $statusCode"))
                        finish(false, statusCode, completion)
                    }
                }
            }
        }

        request.download = if (LibraryDeployment.isPreview()) {
            // Preview builds ask for the config of the account chosen through AuthorUtils rather
            // than for this updater's appId.
            service.performGetPreviewAppConfigRequest(AuthorUtils.previewId.orEmpty(), buildVersion, callback, deviceType)
        } else {
            service.performGetAppConfigRequest(appId, Librarian.getClientVersion(context), buildVersion, deviceType, callback)
        }
    }

    private fun finish(success: Boolean, statusCode: Int, completion: (success: Boolean, statusCode: Int) -> Unit) {
        // The sync callback runs before completion, so the issue sync has already started when the
        // end broadcast goes out.
        if (success) {
            onAppSyncCompletedCallback()
        }
        completion(success, statusCode)
    }
}
