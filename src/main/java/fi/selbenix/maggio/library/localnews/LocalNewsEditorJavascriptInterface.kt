/*
 * Receives JSON messages from page script through a WebView JavaScript bridge. When the message
 * asks to save the local feed id list, it pulls out the ids and hands them to a listener on the
 * main thread. Messages with any other name are logged and dropped.
 */
package fi.selbenix.maggio.library.localnews

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

class LocalNewsEditorJavascriptInterface(private val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val message = JSONObject(json)
            // A missing "name" key throws JSONException and ends in the catch below; a value that
            // is not this exact string falls to the warning branch.
            val name = message["name"]
            if (name == "save_local_feed_id_list") {
                val payload = message.getJSONObject("payload")
                val idListJSON = payload.getJSONArray("feed_id_list")
                // Copies the ids in their array order, so the listener sees the order the page
                // sent.
                val idList = Array(idListJSON.length()) {
                    idListJSON.getString(it)
                }
                // JavaScript interface methods are not called on the main thread, so the listener
                // call is posted to the main looper.
                handler.post {
                    listener.onSaveIdList(idList)
                }
            } else {
                Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            // Malformed JSON or a missing payload or feed_id_list ends here, and the listener is
            // never called.
            Log.error(e)
        }
    }

    interface Listener {
        fun onSaveIdList(ids: Array<String>)
    }
}
