/*
 * Shows the local news feed selection pages in a WebView placed inside a given container, and
 * saves the feed ids the page picks. openEditorAt builds an MraidWebViewWrapper, loads the chosen
 * HTML asset under a localhost base URL and adds the view; dispose removes and releases it.
 * Callback URLs from the page either close the view, reporting whether the selection changed, or
 * reload the same WebView with the editor page. The JavaScript bridge calls onSaveIdList, which
 * compares the ids with those captured at opening, saves them and enables related push topics.
 * initialIds and selectionDidChange carry state between these calls.
 */
package fi.selbenix.maggio.library.localnews

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout.LayoutParams

import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.reader.Maggio

import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.Executor

class LocalNewsEditorPresenter(
    private val tabGroup: TabGroupConfig,
    private val httpServer: NewsArticleHttpServer,
    private val containerView: ViewGroup,
    private val htmlProvider: AssetPackHtmlProvider
) : LocalNewsEditorJavascriptInterface.Listener {

    private val context = containerView.context
    var listener: Listener? = null
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private val nativeRequestQueue = NativeRequestQueueProvider.nativeRequestQueue
    /**
     * Ids stored when the editor was opened; null until the manager's callback delivers them.
     */
    private var initialIds: Array<String>? = null
    /**
     * Set by onSaveIdList, then read and reset when the page asks to close.
     */
    private var selectionDidChange = false
    private val localNewsFeedIdListManager = Provider.localNewsFeedIdListManager
    /**
     * Disk reads go to fsExecutor and the WebView load is handed back to uiExecutor.
     */
    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor
    private val assetPack: AssetPack? = AssetPackHolder.assetPack
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private val pushNotificationSettings: PushNotificationSettings?

    init {
        val pushNotificationConfig: PushNotificationsConfiguration? =
            PushNotificationConfigProviderHolder
                .pushNotificationConfigProvider
                .pushNotificationConfig
        val userProfile = userProfile
        // Push settings exist only when both a user profile and a push config are available;
        // otherwise topic enabling is silently skipped.
        pushNotificationSettings = if (userProfile != null && pushNotificationConfig != null) {
            PushNotificationSettings(userProfile, pushNotificationConfig)
        } else {
            null
        }
    }

    interface Listener {
        fun onCloseButtonClicked(updatedSelectedIds: Boolean)
    }

    fun openEditorAt(screen: Screen) {
        // Both asset names are required even though only one page is loaded, so a missing name of
        // either kind aborts before any view is created.
        val feedSelectionNoFeedsHTMLFileName = tabGroup.feedSelectionNoFeedsHTMLAsset
        if (feedSelectionNoFeedsHTMLFileName == null) {
            Log.error("Unable to find required html file name.")
            return
        }
        val feedSelectionEditorHTMLFileName = tabGroup.feedSelectionEditorHTMLAsset
        if (feedSelectionEditorHTMLFileName == null) {
            Log.error("Unable to find required html file name.")
            return
        }
        val file = when (screen) {
            Screen.EMPTY_IDS_LIST -> {
                htmlProvider.htmlFile(feedSelectionNoFeedsHTMLFileName)
            }
            Screen.EDITOR -> {
                htmlProvider.htmlFile(feedSelectionEditorHTMLFileName)
            }
        }
        if (file == null) {
            Log.error("Unable to find required html files.")
            return
        }

        // Clears change tracking so a save from an earlier session does not affect this session's
        // close report.
        selectionDidChange = false
        // initialIds is filled by the callback; onSaveIdList compares against whatever it holds
        // when the save arrives.
        localNewsFeedIdListManager.get { initialIds = it.ids }
        mraidWebViewWrapper = webView(file)
        mraidWebViewWrapper?.webView?.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Replaces the white background set in webView with a transparent one, letting the
        // container show through.
        mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    fun dispose() {
        // Safe calls turn the wrapper steps into no-ops when no editor is open; clearing the field
        // lets openEditorAt start fresh.
        containerView.removeView(mraidWebViewWrapper?.webView)
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(mraidWebViewWrapper: MraidWebViewWrapper?, file: File?) {
        // A null file, such as a failed lookup in showEditor, loads nothing.
        file ?: return
        // The page reaches postMessage on a bridge that reports to this presenter; every load
        // registers it again under the same name.
        mraidWebViewWrapper?.webView?.addJavascriptInterface(
            LocalNewsEditorJavascriptInterface(this),
            "RichieAndroidPaywallJSI"
        )
        // Gets the page's directory relative to the asset pack directory, e.g. pack /data/pack and
        // file /data/pack/html/editor/index.html give html/editor/, so relative links in the page
        // resolve through the local HTTP server.
        val relativeFilePath = File(assetPack?.assetsDir).toURI().relativize(File(file.parent).toURI())
        val baseUrl = "http://localhost:${httpServer.listeningPort}/global/app-assets/$relativeFilePath"
        // The file is read off the UI thread, and the WebView is touched only back on the UI
        // executor, as WebView calls must run on the UI thread.
        fsExecutor.execute {
            val html = Helpers.loadStringFromDisk(file)
            uiExecutor.execute {
                mraidWebViewWrapper?.webView?.loadDataWithBaseURL(baseUrl, html, "text/html; charset=UTF-8", "UTF-8", "")
            }
        }
    }

    /**
     * Loads the editor page into the existing wrapper instead of building a new WebView, e.g. when
     * the no-feeds page asks to open the editor.
     */
    private fun showEditor() {
        val feedSelectionEditorHTMLFileName = tabGroup.feedSelectionEditorHTMLAsset
        if (feedSelectionEditorHTMLFileName == null) {
            Log.error("Unable to find required html file name.")
            return
        }
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.htmlFile(feedSelectionEditorHTMLFileName))
    }

    private fun webView(file: File): MraidWebViewWrapper {
        val wrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        wrapper.webView.apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            background = ColorDrawable(Color.WHITE)
            // DOM storage lets the page script use localStorage and sessionStorage.
            settings.domStorageEnabled = true
        }
        wrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onLinkClicked(url: String) = Unit
            override fun onConsoleMessage(message: String) = Unit
            override fun onEventReceived(eventName: String, eventData: String) {
                // Page events go to the HTTP event processor with a null third argument.
                webViewHttpEventProcessor.processEvent(eventName, eventData, null)
            }
            override fun onWebViewLoaded(loaded: Boolean) = Unit
            override fun onWebViewLoadFailed(errorCode: Int, description: String, failingUrl: String) = Unit
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) = Unit
            override fun onHideCustomView() = Unit
            override fun onProgressChanged(view: WebView, progress: Int) = Unit
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
            override fun onClose() = Unit
            override fun onOpenSignIn() = Unit
            override fun onSetConsent(consentJson: String?) = Unit
            override fun onSetSwipingEnabled(enabled: Boolean) = Unit
            // Returns true for the two known callbacks and for localhost URLs, and false for
            // anything else.
            override fun contentInterceptedByClient(url: String): Boolean {
                when (LocalNewsEditorWebViewCallbacks.onCallback(url)) {
                    LocalNewsEditorWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        // Reports whether a save changed the selection, then clears the flag so a
                        // later close without saving reports false.
                        listener?.onCloseButtonClicked(selectionDidChange)
                        selectionDidChange = false
                    }
                    LocalNewsEditorWebViewCallbacks.Callback.OPEN_EDITOR -> {
                        showEditor()
                    }
                    else -> {
                        // Pages served by the local asset server are opened in place
                        val host = try { URL(url).host } catch (e: MalformedURLException) { null }
                        if (host == "localhost") {
                            wrapper.webView.loadUrl(url)
                        } else {
                            return false
                        }
                    }
                }
                return true
            }
        })
        loadHtmlFile(wrapper, file)
        return wrapper
    }

    override fun onSaveIdList(ids: Array<String>) {
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            selectionDidChange = !initialIds.contentEquals(ids)
            localNewsFeedIdListManager.save(ids)
            // Enables the topic for each saved id; map is used only for its side effect, and
            // topics of tabs that were deselected are not turned off here.
            ids.map { enablePushTopicFromTabId(it) }
        }
    }

    private fun enablePushTopicFromTabId(tabId: String) {
        val userProfile = userProfile ?: return
        // No profile, no tab with a matching identifier or no related topic means nothing is
        // enabled.
        val tabConfiguration = userProfile.tabConfigurations?.find { it.identifier == tabId }
        val tabPushTopicId = tabConfiguration?.relatedPushTopicId
        if (tabPushTopicId != null) {
            pushNotificationSettings?.setTopicEnabled(tabPushTopicId, true)
        }
    }
}
