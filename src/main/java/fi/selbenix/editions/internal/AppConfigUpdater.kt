/*
 * Builds an AppconfigDownload for the app config URL once, at construction, and turns each
 * download result into a simple success flag for callers.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

class AppConfigUpdater(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider
) {

    private val appconfigDownload: AppconfigDownload

    init {
        // configure runs before appconfigUrl is read, so the URL handed to the download is the one
        // set up for this context and appId.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(UrlProvider.appconfigUrl, downloadFactory, downloadQueue, preferences, networkStateProvider)
    }

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        // Any result other than FAILED maps to true, so every non-failing result counts as
        // success.
        appconfigDownload.download { result ->
            callback(result != EtagDownload.Result.FAILED)
        }
    }
}
