/*
 * Asks the server for a fresh authorization token and, if one comes back, stores it in the user
 * profile. refresh builds a POST request carrying the current authorization header and queues it.
 * Its completion reports whether a new token was stored, and every failure found before queuing or
 * in the response reports false.
 */
package fi.selbenix.maggio.library.io

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

internal class AuthorizationTokenRefresher(
    private val downloadQueue: IUrlDownloadQueue,
    private val userProfile: UserProfile,
    private val authorizationIdentifierProvider: () -> String,
) {
    fun refresh(completion: (success: Boolean) -> Unit) {
        // Any exception, from the identifier provider or from URL construction, is logged and ends
        // the refresh as a failure before anything is queued.
        val refreshURL: URL = try {
            val identifier = authorizationIdentifierProvider()
            URL("https://appdata.example/auth/v1/refreshtoken?identifier=$identifier")
        } catch (e: Exception) {
            Log.error(e)
            completion(false)
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(refreshURL)
        download.setRequestMethod(URLDownload.RequestMethod.POST)

        val authorization = userProfile.authorization
        // Without a current authorization there is nothing to refresh.
        if (authorization != null) {
            download.setRequestHeader("Authorization", authorization)
        } else {
            Log.error("There is no authorization to be refreshed")
            completion(false)
            return
        }
        download.setListener(object : URLDownload.Listener() { override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
            // && binds tighter than ||, so this fails when the download failed or its status is
            // neither 200 nor 206; a successful download with status 204, for example, fails.
            if (!success || download.httpStatusCode != 200 && download.httpStatusCode != 206) {
                completion(false)
            } else {
                // The body is decoded as UTF-8 and must be a JSON object with a string under
                // refreshed_token; unparseable text or a missing key both yield null and a failed
                // refresh.
                val downloadedString =
                    String(download.downloadedBytes, Charset.forName("UTF-8"))
                val refreshedTokenJson = getJSONResponse(downloadedString)
                val authToken = getAuthToken(refreshedTokenJson)
                if (authToken != null) {
                    userProfile.setTokenAuthorization(authToken)
                    completion(true)
                } else {
                    completion(false)
                }
            }
        } })
        downloadQueue.queueDownload(download)
    }

    private fun getJSONResponse(downloadedString: String): JSONObject? {
        return try {
            JSONObject(downloadedString)
        } catch (e: JSONException) {
            // Error parsing data
            null
        }
    }

    private fun getAuthToken(json: JSONObject?): String? {
        return try {
            json?.getString(JSON_AUTH_TOKEN_KEY)
        } catch (exception: JSONException) {
            // Token not found
            null
        }
    }

    companion object {
        private const val JSON_AUTH_TOKEN_KEY = "refreshed_token"
    }
}
