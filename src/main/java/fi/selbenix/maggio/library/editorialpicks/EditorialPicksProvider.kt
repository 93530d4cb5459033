/*
 * Downloads the editorial picks feed through a download queue and keeps the last group that
 * parsed. Each load sends the stored ETag. The listener parses only 200 or 206 bodies, and
 * completion receives the latest cached group, or null if none has loaded.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection
import java.net.URL

class EditorialPicksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
) {
    private var editRequestsCount = 0
    private var eTag: String? = null
    var lastEditorialPicksGroup: EditorialPicksGroup? = null

    /**
     * Downloads the editorial picks and passes the latest successfully loaded group to [completion].
     */
    fun load(completion: (EditorialPicksGroup?) -> Unit) {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        // Lets the server answer 304 when the feed is unchanged. That status is not parsed, so the
        // cached group is passed on instead.
        eTag?.let { download.setRequestHeader("If-None-Match", it) }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // While editRequestsCount is positive, the result is dropped and completion is not
                // called.
                if (editRequestsCount > 0) {
                    return
                }

                val newValue: EditorialPicksGroup? = if (success && (download.httpStatusCode == HttpURLConnection.HTTP_OK || download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL)) {
                    try {
                        Gson().fromJson<EditorialPicksGroup>(download.getResponseAsUTF8String(), object : TypeToken<EditorialPicksGroup>() {}.type)
                            .also {
                                // The ETag is saved only after a successful parse, so a body that
                                // failed to parse is fetched again in full.
                                eTag = download.etag
                            }
                    } catch (e: Exception) {
                        Log.error(e)
                        null
                    }
                } else {
                    null
                }

                newValue?.let { lastEditorialPicksGroup = it }

                completion(lastEditorialPicksGroup)
            }
        })
        downloadQueue.queueDownload(download)
    }
}
