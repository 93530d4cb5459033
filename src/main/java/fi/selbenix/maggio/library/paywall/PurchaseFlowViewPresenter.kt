/*
 * Shows a paywall and purchase flow as HTML in a web view inside the given container, and keeps
 * the page's injected context in step with sign-in, purchase and restore progress. presentView
 * builds the web view wrapper, loads the initial HTML and adds the view to the container. The page
 * reports user actions in two ways: calls through the registered JavaScript interface (onSignIn,
 * onRestorePurchases, onStartPurchase) and intercepted URLs that are routed to the Listener. Each
 * page action sets state and subscribes to access-information updates, and those updates then
 * refresh the HTML context according to state. dispose tears down the view and removes this object
 * from all three providers.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.net.URL
import java.util.UUID

@Suppress("HardCodedStringLiteral")
class PurchaseFlowViewPresenter(
    val httpServer: NewsArticleHttpServer? = null,
    val htmlProvider: AssetPackHtmlProvider,
    val initialHtml: File,
    val containerView: ViewGroup,
    val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext?,
    private val accessInformationProvider: () -> String,
    val initialContext: String = ""
) : PaywallJavascriptInterface.Listener, IssueAccessInformationProvider.Listener,
    PaywallIapContext.PurchaseErrorListener {

    /**
     * Records which page action is in progress and decides how an access-information update is
     * handled. While the value is UNKNOWN, updates are ignored and each finished page load pushes
     * the context.
     */
    enum class State {
        UNKNOWN,
        WAITING_FOR_SIGN_IN,
        PURCHASING,
        RESTORING
    }

    /**
     * Host callbacks. Every call site uses a null-safe call, so nothing happens while listener is
     * unset.
     */
    interface Listener {
        fun onStartPurchase(productIdentifier: String)
        fun onCloseButtonClicked()
        fun onResetMeterClicked()
        fun onRestorePurchases()
        fun onCloseViewRequest()
        fun onSignInClicked()
    }

    /**
     * With an entry, context maps "issue" to the entry's name, product tag, product name and guid.
     * Without an entry, guid and context are both null, so loadHtmlFile builds the base URL from
     * the article or the global path instead.
     */
    class InjectionContext(entry: CatalogEntry? = null) {
        val guid = entry?.guid
        val context = if (entry != null) {
            val injections = mutableMapOf<String, Any>()

            injections["issue"] = mapOf(
                "IssueName" to entry.name,
                "ProductTag" to entry.productTag,
                "ProductName" to entry.productName,
                "IssueGuid" to entry.guid
            )
            injections
        } else {
            null
        }
    }

    var listener: Listener? = null

    /**
     * Builds the product list from the statically verified products, which is empty when that
     * provider is not configured. Each product not yet PURCHASED is swapped for the product with
     * the same id from the iapProducts field, if there is one. Example: static [A PURCHASED, B],
     * field [B PURCHASING] gives [A PURCHASED, B PURCHASING]. Ids that exist only in the field are
     * dropped.
     */
    private fun iapProducts(): List<SimpleIapProduct> {
        val staticProducts = iapVerifyEntitlementsProvider?.getAllProducts() ?: emptyList()

        return staticProducts.map {
            if (it.state != SimpleIapProduct.State.PURCHASED) {
                iapProducts?.firstOrNull { product ->
                    return@firstOrNull it.id == product.id
                } ?: it
            } else {
                return@map it
            }
        }
    }

    /**
     * Last merged list stored by subscriptionProductsWithModifiedProduct. The function of the same
     * name reads it to override product states.
     */
    private var iapProducts: List<SimpleIapProduct>? = null
    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var state = State.UNKNOWN
    private val context: Context = containerView.context
    private val globalKeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val entitlementsWorkerEntitlementsProvider =
        EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
    private val multiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
    private val userTokenGateway = UserTokenGateway
    /**
     * Null unless the holder is configured. The product list then stays empty, and dispose skips
     * unsubscribing from this provider.
     */
    private val iapVerifyEntitlementsProvider =
        if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * Construction fails with an exception when no user profile can be created.
     */
    private val userProfile = UserProfile.newInstance(containerView.context)
        ?: throw Exception("no userprofile")
    private val nativeRequestQueue = NativeRequestQueueProvider.nativeRequestQueue
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
    private var fsExecutor = ExecutorPool.fsExecutor
    private var uiExecutor = ExecutorPool.uiExecutor

    /**
     * Pushes a fresh context to the page whenever the IAP context reports changed products.
     */
    init {
        iapContext?.onUpdateIapProductsCallback = { updateHtmlContext() }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun loadHtmlFile(webViewWrapper: MraidWebViewWrapper?, htmlFile: File?, articleUuid: UUID?, injectionContext: InjectionContext?) {
        htmlFile?.let { htmlFile ->
            if (webViewWrapper != null) {
                webViewWrapper.webView?.addJavascriptInterface(
                    PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI"
                )
            }
            when {
                httpServer != null -> {
                    val baseUrl = when {
                        articleUuid != null -> {
                            "http://localhost:${httpServer.listeningPort}/$articleUuid/app-assets/"
                        }
                        injectionContext?.guid != null -> {
                            InjectionContextProvider.contexts[injectionContext.guid] = injectionContext
                            "http://localhost:${httpServer.listeningPort}/injectionContext-${injectionContext.guid}/app-assets/"
                        }
                        else -> {
                            "http://localhost:${httpServer.listeningPort}/global/app-assets/"
                        }
                    }

                    fsExecutor.execute {
                        val htmlOut = Helpers.loadStringFromDisk(htmlFile)
                        uiExecutor.execute {
                            webViewWrapper?.webView?.loadDataWithBaseURL(
                                baseUrl, htmlOut, "text/html; charset=UTF-8", "UTF-8", ""
                            )
                        }
                    }
                }
                else -> {
                    webViewWrapper?.webView?.loadUrl(htmlFile.toFileUrl())
                }
            }
        }
    }

    /**
     * Replaces the current page in the same web view and keeps the article or injection-context
     * base URL.
     */
    private fun loadSignInScreen(articleUuid: UUID?, injectionContext: InjectionContext?) {
        loadHtmlFile(mraidWebViewWrapper, htmlProvider.signInScreenFile, articleUuid, injectionContext)
    }

    /**
     * Recomputes and stores the merged list, then returns a copy in which the product with the
     * given id is rebuilt with newState. An unknown id returns the list unchanged. The stored
     * field holds the list from before this change, so a later updateHtmlContext call without
     * arguments no longer carries newState.
     */
    private fun subscriptionProductsWithModifiedProduct(
        productIdentifier: String,
        newState: SimpleIapProduct.State
    ): List<SimpleIapProduct> {
        iapProducts = iapProducts()
        return iapProducts?.map {
            if (it.id == productIdentifier) {
                SimpleIapProduct(
                    productIdentifier,
                    newState
                )
            } else {
                it
            }
        } ?: emptyList()
    }

    /**
     * Nulling the wrapper turns later updateHtmlContext calls into no-ops. The view is removed
     * from the container only when closeView is true.
     */
    fun dispose(closeView: Boolean) {
        if (closeView) {
            containerView.removeView(mraidWebViewWrapper?.webView)
        }
        mraidWebViewWrapper?.dispose()
        mraidWebViewWrapper = null
        multiEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        entitlementsWorkerEntitlementsProvider.removeAccessInformationUpdatesListener(this)
        iapVerifyEntitlementsProvider?.removeAccessInformationUpdatesListener(this)
        screenTracker.currentScreenChanged("PurchaseFlowClosed")
    }

    /**
     * Returns early when the container already has a child, so repeated calls do not stack web
     * views.
     */
    fun presentView(article: NewsArticle? = null, injectionContext: InjectionContext? = null) {
        if (containerView.childCount > 0) return

        screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
        mraidWebViewWrapper = webView(initialHtml, article, injectionContext)

        mraidWebViewWrapper?.webView?.layoutParams =
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        // Transparent, so the container shows through until the page paints.
        mraidWebViewWrapper?.webView?.setBackgroundColor(0x0 /* Color.TRANSPARENT */)
        containerView.addView(mraidWebViewWrapper?.webView)
    }

    /**
     * No-op without a wrapper. The default product list is computed at each call, and the
     * remaining free-article count is 0 when there is no paywall.
     */
    private fun updateHtmlContext(
        iapProducts: List<SimpleIapProduct> = iapProducts(),
        restoringPurchases: Boolean = false
    ) {
        mraidWebViewWrapper?.let {
            PaywallHtmlContext.updateContext(
                it,
                paywall?.numberOfRemainingFreeArticles ?: 0,
                iapProducts,
                accessInformationProvider,
                userProfile,
                restoringPurchases,
                iapContext
            )
        }
    }

    /**
     * Creates the wrapper with DOM storage enabled and attaches the listener before starting the
     * load, so load and intercept callbacks are handled from the first page.
     */
    private fun webView(
        initialHtml: File,
        article: NewsArticle?,
        injectionContext: InjectionContext?
    ): MraidWebViewWrapper {
        val result = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)
        result.webView.apply {
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            settings.domStorageEnabled = true
        }
        result.setListener(object : MraidWebViewWrapper.Listener {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {}
            override fun onHideCustomView() {}
            override fun onOpenSignIn() {
                loadSignInScreen(article?.uuid(), injectionContext)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {}

            // Returns true when the URL was handled here. Known callbacks go to the listener;
            // SIGN_IN also swaps in the sign-in screen.
            override fun contentInterceptedByClient(url: String): Boolean {
                return when (PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    PurchaseFlowWebViewCallbacks.Callback.RETURN_TO_FRONT_PAGE -> {
                        listener?.onCloseButtonClicked()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.CLOSE_VIEW -> {
                        listener?.onCloseViewRequest()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.RESET_METER -> {
                        listener?.onResetMeterClicked()
                        true
                    }
                    PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> {
                        listener?.onSignInClicked()
                        loadSignInScreen(article?.uuid(), injectionContext)
                        true
                    }
                    else -> {
                        val urlHost: String? = runCatching { URL(url).host }.getOrNull()
                        if (urlHost == "localhost") {
                            result.webView.loadUrl(url)
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            // Ignores the success flag. Once a flow has started, later page loads, such as the
            // sign-in screen, rely on access-information updates to refresh the context.
            override fun onWebViewLoaded(success: Boolean) {
                if (state == State.UNKNOWN) {
                    updateHtmlContext()
                }
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }

            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                return false
            }
            override fun onConsoleMessage(message: String?) {}
            override fun onClose() {}
            // Forwards page events with the article, which may be null.
            override fun onEventReceived(type: String?, data: String?) {
                webViewHttpEventProcessor.processEvent(type, data, article)
            }
            override fun onSetSwipingEnabled(enabled: Boolean) {}

            override fun onSetConsent(consentJson: String?) {}
            override fun onLinkClicked(url: String?) {}
        })

        loadHtmlFile(result, initialHtml, article?.uuid(), injectionContext)
        return result
    }

    /**
     * Stores the token, user name and external id before subscribing and starting entitlement
     * sign-in. The update that follows is then handled under WAITING_FOR_SIGN_IN.
     */
    override fun onSignIn(email: String, userId: String, userToken: String) {
        state = State.WAITING_FOR_SIGN_IN
        userTokenGateway.setToken(userToken)
        userProfile.setUserName(email)
        userProfile.setExternalUserId(userId)
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        entitlementsWorkerEntitlementsProvider.userSignIn()
        LibraryAnalytics.setSignedIn(true)
    }

    /**
     * The context is pushed with restoringPurchases true before the host starts the restore.
     */
    override fun onRestorePurchases() {
        state = State.RESTORING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        updateHtmlContext(restoringPurchases = true)
        listener?.onRestorePurchases()
    }

    /**
     * The host is told first, then the page sees the chosen product as PURCHASING.
     */
    override fun onStartPurchase(productIdentifier: String) {
        state = State.PURCHASING
        multiEntitlementsProvider.addAccessInformationUpdatesListener(this)
        listener?.onStartPurchase(productIdentifier)
        updateHtmlContext(
            subscriptionProductsWithModifiedProduct(
                productIdentifier,
                SimpleIapProduct.State.PURCHASING
            )
        )
    }

    /**
     * Sign-in and restore unsubscribe after their first update; purchasing stays subscribed and
     * refreshes on every update. Sign-in also refreshes entitlements while ignoring expiry. A
     * restore that yields HAS_ACCESS to everything removes the whole view. Updates arriving in
     * UNKNOWN are ignored. Unsubscribing acts on the provider passed in.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider
    ) {
        when (state) {
            State.WAITING_FOR_SIGN_IN -> {
                updateHtmlContext()
                issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
                distEntitlementsProvider?.refreshEntitlementsIgnoringExpiry()
            }
            State.PURCHASING -> {
                updateHtmlContext()
            }
            State.RESTORING -> {
                issueAccessInformationProvider.removeAccessInformationUpdatesListener(this)
                updateHtmlContext()
                if (issueAccessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS) {
                    dispose(true)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Resetting to UNKNOWN makes later updates be ignored and lets the next page load push the
     * context. The listener stays registered.
     */
    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Exception
    ) {
        state = State.UNKNOWN
        updateHtmlContext()
    }

    /**
     * Marks the product as failed and clears the restoring flag. state is left unchanged.
     */
    override fun onPurchaseError(productIdentifier: String) {
        updateHtmlContext(
            subscriptionProductsWithModifiedProduct(
                productIdentifier,
                SimpleIapProduct.State.PURCHASE_ERROR
            ),
            false
        )
    }
}
