/*
 * Fetches the app configuration with an etag-aware download and hands the body to AppconfigHolder,
 * which saves and parses it. Without an internet connection it reports FAILED and starts nothing.
 * Otherwise EtagDownload calls back the delegate to read the stored etag, report completion and
 * save a new etag in the shared preferences.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload(url: URL, downloadFactory: UrlDownloadFactory, downloadQueue: IUrlDownloadQueue, val preferences: SharedPreferences, val networkStateProvider: NetworkStateProvider) {
    val download = EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue)

    fun download(completion: (result: EtagDownload.Result) -> Unit) {
        if (!this.networkStateProvider.isInternetConnectionAvailable()) {
            Log.debug { "Internet connection not available." }
            completion(EtagDownload.Result.FAILED)
            return
        }

        this.download.download(object : EtagDownload.Delegate {
            override fun getEtag(): String? {
                // The stored etag is offered only while a parsed config is held, so a missing or
                // unparsable config means no etag is sent.
                return if (AppconfigHolder.appconfig != null) { preferences.getString("almatalentkirjatappconfigetag", null) } else null
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                if (result == EtagDownload.Result.SUCCESS) {
                    // A SUCCESS with no readable body is reported as FAILED, and the held config
                    // is left unchanged.
                    var result = result
                    val responseAsString = download.responseAsUTF8String
                    if (responseAsString != null) {
                        AppconfigHolder.setAppConfig(responseAsString)
                    } else {
                        result = EtagDownload.Result.FAILED
                    }

                    completion(result)
                } else {
                    completion(result)
                }
            }

            override fun setEtag(etag: String?) {
                preferences.edit().putString("almatalentkirjatappconfigetag", etag).apply()
            }
        })
    }
}
