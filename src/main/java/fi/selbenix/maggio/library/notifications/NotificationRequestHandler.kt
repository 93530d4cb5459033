/*
 * Sends push-notification requests (token registration, deregistration and acknowledgement) to the
 * server as JSON POST downloads. Each public call wraps its body in a Request and passes it to
 * sendRequest, which looks up the URL from the current push config. With a URL the request is
 * queued for upload; without one it is held in a list until sendDeferredRequests retries it.
 * configure must be called before any request reaches the download queue.
 */
package fi.selbenix.maggio.library.notifications

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import java.nio.charset.Charset
import org.json.JSONObject

internal object NotificationRequestHandler {

    private data class Request(val requestType: RequestType, val body: JSONObject)

    /**
     * Must be set through configure before any request with an available URL is sent, because it
     * is read when the download is built.
     */
    private lateinit var downloadQueue: IUrlDownloadQueue

    private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider

    /**
     * Holds requests made while no URL is available; they stay here until sendDeferredRequests
     * empties the list.
     */
    private val deferredRequests = mutableListOf<Request>()

    private fun deferRequestUntilUserProfileUpdate(request: Request) {
        Log.debug("Deferring request: $request")
        deferredRequests.add(request)
    }

    private fun getRequestUrl(type: RequestType): String? {
        val config = pushNotificationConfigProvider.getPushNotificationConfig()
        return if (config != null) {
            // Register and deregister share the registration URL; a null result, as when no config
            // is set, makes the caller defer the request.
            return when (type) {
                RequestType.REGISTER, RequestType.DEREGISTER -> config.registrationUrl

                RequestType.ACKNOWLEDGE -> config.acknowledgementUrl
            }
        } else {
            null
        }
    }

    // The download is created and queued on the main thread
    private fun queueDownload(request: Request, url: String) {
        Log.debug("Queueing request: $request")
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val uri = URLDownload.getUrlFromString(url)
            // An unparsable URL is only logged, so the request is dropped rather than deferred.
            if (uri !== null) {
                val download = downloadQueue.urlDownloadFactory.downloadToMemory(uri).apply {
                    requestMethod = URLDownload.RequestMethod.POST
                    contentType = "application/json"
                    bytesToUpload = request.body.toString().toByteArray(Charset.forName("UTF-8"))
                }

                val downloadListener = object : URLDownload.Listener() {
                    override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                        val statusCode = download.httpStatusCode
                        // Only a reported success with status 200, 201 or 206 counts as sent;
                        // either outcome is just logged and nothing is retried.
                        if (success && (statusCode == 200 || statusCode == 201 || statusCode == 206)) {
                            Log.debug("Request sent successfully: $request")
                        } else {
                            Log.debug("Sending request failed: $request")
                        }
                    }
                }

                download.setListener(downloadListener)
                downloadQueue.queueDownload(download)
            } else {
                Log.warn("Invalid URL.")
            }
        }
    }

    private fun sendRequest(request: Request) {
        val url = getRequestUrl(request.requestType)
        if (url != null) {
            queueDownload(request, url)
        } else {
            deferRequestUntilUserProfileUpdate(request)
        }
    }

    fun configure(downloadQueue: IUrlDownloadQueue) {
        this.downloadQueue = downloadQueue
    }

    fun acknowledge(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.ACKNOWLEDGE, body))
    }

    fun registerToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.REGISTER, body))
    }

    fun deregisterToken(body: JSONObject) {
        Log.debug("")
        sendRequest(Request(RequestType.DEREGISTER, body))
    }

    fun sendDeferredRequests() {
        Log.debug("")
        if (deferredRequests.size > 0) {
            Log.debug("Sending deferred requests.")
            // Copying and clearing before resending means a request that is deferred again lands
            // in the fresh list instead of the one being iterated.
            val requests = deferredRequests.toList()
            deferredRequests.clear()
            requests.forEach {
                sendRequest(it)
            }
        }
    }
}
