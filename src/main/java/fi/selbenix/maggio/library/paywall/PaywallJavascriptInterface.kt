/*
 * Receives JSON messages posted from a WebView's JavaScript and reads each message's name and
 * payload. Sign-in, purchase and restore requests are forwarded to a listener on the main thread.
 * Malformed JSON is logged instead of being thrown back into the page.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import fi.selbenix.common.Log

import org.json.JSONException
import org.json.JSONObject

internal class PaywallJavascriptInterface(private val listener: Listener) {
    interface Listener {
        fun onStartPurchase(productIdentifier: String): Unit
        fun onRestorePurchases()
        fun onSignIn(email: String, userID: String, userToken: String): Unit
    }

    /**
     * Bridge methods are called on a WebView background thread, so each listener callback is
     * posted to the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val jsonObject = JSONObject(json)
            // A missing name makes get throw JSONException, which the catch below logs.
            when (jsonObject.get("name")) {
                "did_sign_in" -> {
                    val jsonPayload = jsonObject.getJSONObject("payload")
                    val email = jsonPayload.getString("email")
                    val userID = jsonPayload.getString("userID")
                    val userToken = jsonPayload.getString("userToken")
                    handler.post { listener.onSignIn(email, userID, userToken) }
                }
                "purchase_iap" -> {
                    // For purchase_iap, the payload is a plain product identifier string, not an
                    // object.
                    val productIdentifier = jsonObject.getString("payload")
                    handler.post { listener.onStartPurchase(productIdentifier) }
                }
                "restore_purchases" -> {
                    handler.post { listener.onRestorePurchases() }
                }
                else -> {
                    Log.warn("Cannot handle JSON: $json")
                }
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }
}
