/*
 * Shows a transparent full-screen paywall or meter web page over an article's web view, picked by
 * the state of the view model that paywallInfoProvider returns for that article.
 * adjustViewsForPaywall is the entry point: it sets the article view's top margin, then either
 * loads an overlay HTML file into a wrapper or removes the wrapper. The wrapper is found again
 * through its view tag, and viewModels records what each wrapper shows, so a page reloads only on
 * change and later callbacks can find their article. Page callbacks for sign-in, subscribe and
 * permission go to the Listener or to paywallInfoProvider, and each finished load pushes the
 * free-article count and IAP products into the page.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.util.UIUtils
import java.io.File
import java.util.concurrent.Executor

/**
 * accessInformationProvider is not called here; it is handed to PaywallHtmlContext on each page
 * load, so the page gets whatever it returns at that time.
 */
internal class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformationProvider: () -> String
) : PaywallJavascriptInterface.Listener {

    companion object {
        /**
         * Page scripts reach the PaywallJavascriptInterface under this global name.
         */
        private const val PAYWALL_JSI_NAME = "RichieAndroidPaywallJSI"
    }

    interface Listener {
        fun onPaywallMeterSignIn()
        fun onPaywallMeterSubscribe()
    }

    /**
     * An entry is written in setOverlayWithFile and removed in removeOverlay; the pair holds the
     * view model and article last loaded into that wrapper, which decides whether the next call
     * reloads.
     */
    private val viewModels: MutableMap<MraidWebViewWrapper, Pair<ViewModel, NewsArticle>> = mutableMapOf()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()

    /**
     * When set, overlay HTML is loaded with a localhost base URL so relative asset paths resolve
     * through this server; when null, the file is opened directly by its file URI.
     */
    var httpServer: NewsArticleHttpServer? = null

    /**
     * Construction throws if UserProfile.newInstance returns null.
     */
    private val userProfile: UserProfile = UserProfile.newInstance(context) ?: throw Exception("no userprofile")

    private val nativeRequestQueue: IUrlDownloadQueue = NativeRequestQueueProvider.nativeRequestQueue

    private var fsExecutor: Executor = ExecutorPool.fsExecutor
    private var uiExecutor: Executor = ExecutorPool.uiExecutor

    /**
     * Null when the holder is not configured, in which case pages get an empty product list.
     */
    private val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider? =
            if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
            else null

    /**
     * The view must sit in a FrameLayout or the cast throws; the margin is action bar height plus
     * strip height, e.g. 56 + 40 = 96 px, leaving room for the meter strip.
     */
    private fun addMarginForMeterStrip(view: WebView) {
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        val meterStripHeight = context.resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
        layoutParams.topMargin = UIUtils.actionBarHeight(context) + meterStripHeight
        view.layoutParams = layoutParams
    }

    /**
     * The tag points back to the wrapper so existingOverlay can find this view among the
     * container's children later.
     */
    private fun addPaywallWebView(frameLayout: ViewGroup): MraidWebViewWrapper {
        val paywallWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        val fullscreenWebView = paywallWrapper.webView
        fullscreenWebView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )

        fullscreenWebView.setBackgroundColor(Color.TRANSPARENT)
        fullscreenWebView.tag = paywallWrapper
        frameLayout.addView(fullscreenWebView)

        return paywallWrapper
    }

    /**
     * Runs again each time the article or view model changes, replacing the listener so its
     * callbacks capture the new viewModel.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, paywallWrapper: MraidWebViewWrapper) {
        paywallWrapper.webView.addJavascriptInterface(
            PaywallJavascriptInterface(this),
            PAYWALL_JSI_NAME
        )

        paywallWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
                // ignore
            }

            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn()
            }

            override fun onSetConsent(consentJson: String?) {
                // ignore
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // ignore
            }

            override fun onClose() {
                // ignore
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // ignore
            }

            override fun onLinkClicked(url: String?) {
                // ignore
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null

            // Returns true for every URL, including CLOSE_VIEW, RETURN_TO_FRONT_PAGE, RESET_METER
            // and UNKNOWN, though only three callback kinds lead to an action here.
            override fun contentInterceptedByClient(url: String): Boolean {
                val callbackType = PurchaseFlowWebViewCallbacks.onCallback(url)
                when(callbackType) {
                    PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> {
                        listener.onPaywallMeterSignIn()
                    }

                    PurchaseFlowWebViewCallbacks.Callback.ASK_PERMISSION -> {
                        handlePaywallPermissionClick(paywallWrapper)
                    }

                    PurchaseFlowWebViewCallbacks.Callback.SUBSCRIBE -> {
                        listener.onPaywallMeterSubscribe()
                    }

                    else -> {}
                }
                return true
            }

            override fun onConsoleMessage(message: String?) {
                // ignore
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
                // ignore
            }

            // Runs whether or not success is true, and reads freeStoriesLeft from the view model
            // captured when this listener was set.
            override fun onWebViewLoaded(success: Boolean) {
                val remainingCount = viewModel.freeStoriesLeft
                val iapProducts = iapVerifyEntitlementsProvider?.getAllProducts() ?: emptyList()

                PaywallHtmlContext.updateContext(
                    mraidWebViewWrapper = paywallWrapper,
                    freeArticlesLeft = remainingCount,
                    subscriptionProducts = iapProducts,
                    accessInformationProvider = accessInformationProvider,
                    userProfile = userProfile,
                    restoreIsActive = false,
                    iapContext = iapContext
                )
            }

            // The article is looked up from the map at event time, so an event arriving after the
            // wrapper was removed is dropped.
            override fun onEventReceived(event: String?, data: String?) {
                val currentArticle = viewModels[paywallWrapper]?.second

                currentArticle?.let {
                    webViewHttpEventProcessor.processEvent(event, data, it)
                }
            }

            override fun onHideCustomView() {
                // ignore
            }


            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }
        })
    }

    /**
     * Returns the first child tagged with a wrapper, so this class handles one overlay per
     * container.
     */
    private fun existingOverlay(frameLayout: ViewGroup): MraidWebViewWrapper? {
        for (index in 0 until frameLayout.childCount) {
            val view = frameLayout.getChildAt(index)
            if (view.tag is MraidWebViewWrapper) {
                return view.tag as MraidWebViewWrapper
            }
        }

        return null
    }

    /**
     * Does nothing if the wrapper has already been removed from the map.
     */
    private fun handlePaywallPermissionClick(paywallOverlay: MraidWebViewWrapper) {
        val article = viewModels[paywallOverlay]?.second ?: return
        paywallInfoProvider.requestMeteredAccessToArticle(article)
    }

    /**
     * The view is detached and its map entry dropped before the wrapper is disposed.
     */
    private fun removeOverlay(frameLayout: ViewGroup) {
        val paywallWrapper = existingOverlay(frameLayout)

        if (paywallWrapper != null) {
            frameLayout.removeView(paywallWrapper.webView)
            viewModels.remove(paywallWrapper)
            paywallWrapper.dispose()
        }
    }

    /**
     * Puts the top margin back to the action bar height alone, undoing the strip space.
     */
    private fun resetMarginForMeterStrip(view: WebView) {
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        layoutParams.topMargin = UIUtils.actionBarHeight(context)
        view.layoutParams = layoutParams
    }

    /**
     * A null file returns early and leaves any existing overlay in place.
     */
    private fun setOverlayWithFile(file: File?, article: NewsArticle, viewModel: ViewModel, frameLayout: ViewGroup) {
        if (file == null) {
            return
        }

        var paywallWrapper = existingOverlay(frameLayout)


        if (paywallWrapper == null) {
            paywallWrapper = addPaywallWebView(frameLayout)
        }

        val currentViewModel = viewModels[paywallWrapper]?.first
        val currentArticle = viewModels[paywallWrapper]?.second

        // With no entry yet, currentArticle is null, so the first load always counts as a new
        // article.
        val newArticle = article.uuid() != currentArticle?.uuid()
        // Uses equals, so an equal view model rebuilt for the same article does not force a
        // reload.
        val newViewModel = currentViewModel != viewModel

        if (newArticle || newViewModel) {
            // Reload only when the article or the view model has changed
            viewModels[paywallWrapper] = Pair(viewModel, article)
            configureWrapperForArticle(viewModel, paywallWrapper)

            val httpServer = httpServer
            if (httpServer != null) {
                val baseUrl = "http://localhost:${httpServer.listeningPort}/${article.uuid()}/app-assets/"

                // The file is read on the filesystem executor and the WebView is touched only on
                // the UI executor.
                fsExecutor.execute {
                    val data = Helpers.loadStringFromDisk(file)

                    uiExecutor.execute {
                        paywallWrapper.webView.loadDataWithBaseURL(baseUrl, data, "text/html; charset=UTF-8", "UTF-8", "")
                    }
                }
            } else {
                val newUrl = Uri.fromFile(file)
                paywallWrapper.webView.loadUrl(newUrl.toString())
            }
        }
    }

    /**
     * Every state but NONE keeps the strip margin; only the two overlay states load a page, the
     * others remove it.
     */
    fun adjustViewsForPaywall(containerView: ViewGroup, webView: WebView, article: NewsArticle) {
        val viewModel = paywallInfoProvider.paywallViewModel(article)

        when (viewModel.state) {
            ViewModel.State.PAYWALL_OVERLAY -> {
                addMarginForMeterStrip(webView)
                setOverlayWithFile(viewModel.paywallOverlayFile, article, viewModel, containerView)
            }

            ViewModel.State.METER_OVERLAY -> {
                addMarginForMeterStrip(webView)
                setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            }

            ViewModel.State.PAYWALL -> {
                addMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }

            ViewModel.State.METER_STRIP -> {
                addMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }

            ViewModel.State.NONE -> {
                resetMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }
        }
    }

    override fun onSignIn(email: String, userId: String, userToken: String) {
        // Not used for metered wall
    }

    override fun onStartPurchase(productIdentifier: String) {
        // Not used for metered wall
    }

    override fun onRestorePurchases() {
        // Not used for metered wall
    }
}
