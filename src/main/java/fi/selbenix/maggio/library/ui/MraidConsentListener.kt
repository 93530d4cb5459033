/*
 * Connects an MRAID web view wrapper to the privacy consent model. Only two callbacks act: closing
 * calls the supplied callback, and a consent message is parsed and passed to the
 * `PrivacyPolicyConsent`. The rest do nothing, return false, or return no response.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONArray
import org.json.JSONObject

class MraidConsentListener(private val privacyPolicyConsent: PrivacyPolicyConsent?, private val onCloseCallback: () -> Unit) : MraidWebViewWrapper.Listener {

    val CONSENT_KEY = "consent"
    val IAB_KEY = "iabTcString"
    val US_KEY = "iabUsString"
    val KEYS_KEY = "keys"

    override fun onEventReceived(eventName: String?, eventData: String?) {
    }

    /**
     * This listener never intercepts content, never asks to skip URL loading, and never supplies a
     * request response.
     */
    override fun contentInterceptedByClient(url: String) = false

    override fun onLinkClicked(url: String?) {
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
    }

    override fun onConsoleMessage(message: String?) {
    }

    override fun skipOverrideUrlLoading(webView: View, url: String) = false

    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null

    override fun onWebViewLoaded(success: Boolean) {
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
    }

    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
    }

    override fun onHideCustomView() {
    }

    override fun onOpenSignIn() {
    }

    override fun onClose() {
        onCloseCallback()
    }

    /**
     * Expects JSON like `{"consent":{"iabTcString":"…","iabUsString":"…","keys":[…]}}`. Missing
     * strings become empty, and missing keys become an empty list. A payload without `consent` is
     * ignored. Null or malformed JSON is caught and logged, and nothing is stored. A null
     * `privacyPolicyConsent` silently drops the parsed data.
     */
    override fun onSetConsent(consentJson: String?) {
        try {
            val rootJson = JSONObject(consentJson)
            if (rootJson.has(CONSENT_KEY)) {
                val consentJson = rootJson.getJSONObject(CONSENT_KEY)
                val iabString = consentJson.optString(IAB_KEY, "")
                val usString = consentJson.optString(US_KEY, "")
                val adIds = consentJson.optJSONArray(KEYS_KEY) ?: JSONArray()
                // Copies the JSON array into a list in index order. For example, `["a","b"]`
                // becomes `[a, b]`, and an empty array gives an empty list.
                val adIdList = adIds.run { Array(length()) { getString(it) } }.toList()

                privacyPolicyConsent?.setConsentData(iabString, usString, adIdList)
            }
        } catch (ex: Exception) {
            Log.error(ex.toString())
        }
    }
}
