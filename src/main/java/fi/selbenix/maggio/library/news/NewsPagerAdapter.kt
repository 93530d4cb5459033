/*
 * Supplies the pages of a Swiper, each page being a FrameLayout around a WebView that shows one
 * news article, either from an external URL or from HTML with a base URL on the local article HTTP
 * server. getContentForPage takes a holder from the recycle list or builds one, starts the load
 * and records the holder in webViewHolders. onDidRemovePage blanks the holder, moves it to the
 * recycle list and stops login updates for it. Loads are posted to a Handler and only run if the
 * holder is still in webViewHolders, so a page removed in the meantime is not loaded.
 * setArticlesProvider must run before any article page is requested, because articlesProvider is
 * lateinit and articles stays empty until then.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.swiper.Swiper
import java.util.UUID

/**
 * The paywall meter overlay is built in init only when both paywallInfoProvider and
 * paywallMeterOverlayListener are given; otherwise every paywall call below is skipped.
 */
class NewsPagerAdapter internal constructor(
    private val context: Context,
    private val webViewListener: NewsPagerAdapter.WebViewListener,
    private val dataSetListener: NewsPagerAdapter.DataSetListener,
    private val iapContext: PaywallIapContext,
    private val allowWebViewUserZoom: Boolean,
    accessInformationProvider: () -> String,
    private val articleInformationProvider: (NewsArticle) -> String,
    paywallInfoProvider: PaywallInfoProvider? = null,
    paywallMeterOverlayListener: PaywallMeterOverlay.Listener? = null,
) : Swiper.DataSource {
    /**
     * Receives the callbacks that each page's MraidWebViewWrapper listener forwards, with the
     * page's article added for link and gallery events.
     */
    interface WebViewListener {
        fun onSetSwipingEnabled(swipingEnabled: Boolean)
        fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
        fun onHideCustomView()
        fun onLinkClicked(url: String, article: NewsArticle)
        fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean
        fun onOpenSignIn()
    }

    /**
     * Called from setArticlesProvider after the article list has been replaced.
     */
    interface DataSetListener {
        fun dataSetUpdated()
    }

    /**
     * A reusable page: article is a var because a recycled holder is handed a different article in
     * getContentForPage. While shown it is registered as a login listener, so any login state
     * change reloads its WebView.
     */
    inner class WebViewHolder constructor(
        internal val webView: WebView,
        internal val containerView: ViewGroup,
        internal val mraidWebViewWrapper: MraidWebViewWrapper,
        internal var article: NewsArticle
    ) : LoginStateProvider.Listener {
        /**
         * Set in loadHtmlAfterDelay to the local server path of the article;
         * contentInterceptedByClient strips this prefix from intercepted URLs.
         */
        internal var baseUrl : String? = null
        override fun onUserLoggedInStatusChanged(loginState: LoginStateProvider.LoginState) {
            webView.reload()
        }

        /**
         * Lets exactly one URL load through skipOverrideUrlLoading on a link page; onDidRemovePage
         * resets it so a recycled holder gets the same treatment again.
         */
        internal var initialUrlLoaded = false

    }

    /**
     * Holders currently on screen; the delayed loads check membership here to skip holders removed
     * before the post ran.
     */
    private val webViewHolders = HashSet<WebViewHolder>()
    /**
     * Holders reused first in, first out by createWebView.
     */
    private val recycledWebViewHolders: MutableList<WebViewHolder> = ArrayList()
    private val loginStateProvider: ProviderSingleWrapper<LoginStateProvider>
    private lateinit var articlesProvider: NewsFullArticlesProvider
    private var httpServer: NewsArticleHttpServer? = null
    private var articles: List<NewsArticle>
    /**
     * Random per adapter instance and used as the id of the injected style element, so repeated
     * progress callbacks add the article CSS only once per page.
     */
    private val cssInjectionGuid = UUID.randomUUID().toString()
    private var dataSourceListener: Swiper.DataSource.Listener? = null
    private var paywallMeterOverlay: PaywallMeterOverlay? = null
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    private val httpEventProcessor: WebViewHttpEventProcessor = WebViewHttpEventProcessor()
    private val nativeRequestQueue: IUrlDownloadQueue? = NativeRequestQueueProvider.nativeRequestQueue

    /**
     * A position past the end of articles gets an empty placeholder View, which onDidRemovePage
     * ignores because it lacks the container tag.
     */
    override fun getContentForPage(position: Int, context: Context): View {
        if (position >= articles.size) {
            Log.error("No article for this position.")
            return View(this.context)
        }

        val article = articles[position]
        val webViewHolder: WebViewHolder

        if (article.shouldBeLoadedFromExternalUrl()) {
            webViewHolder = createWebView(true, article)
            // With no external URL the empty container is returned early, so this holder is
            // neither added to webViewHolders nor registered for login changes.
            val articleUrl: String =
                article.contentExternalUrl ?: return webViewHolder.containerView
            // The analytics decorator is optional; without one the plain article URL is loaded.
            val contentExternalUrl: String =
                UrlAnalyticsDecoratorHolder.INSTANCE.decorator()?.decorateUrl(articleUrl) ?: articleUrl
            loadLinkAfterDelay(webViewHolder, contentExternalUrl)
        } else {
            webViewHolder = createWebView(false, article)
            // With no content provider the page stays empty but is still registered below.
            val provider = articlesProvider.articleContentProviderForArticle(article.uuid())
            if (provider != null) {
                loadAssetsForArticleAndDisplayInWebView(provider, article, webViewHolder)
            }
        }

        webViewHolder.article = article
        // Registration happens whenever the login state provider delivers, which may be after this
        // method returns.
        loginStateProvider.get { loginState ->
            loginState?.addLoginStateListener(webViewHolder)
        }
        webViewHolders.add(webViewHolder)
        paywallMeterOverlay?.adjustViewsForPaywall(
            webViewHolder.containerView,
            webViewHolder.webView,
            article
        )
        return webViewHolder.containerView
    }

    private fun createWebView(isArticleLoadedFromLink: Boolean, article: NewsArticle): WebViewHolder {
        val webViewHolder: WebViewHolder
        // A recycled holder keeps its WebView and container; only the wrapper listener is
        // replaced, since it captures the new article and load mode.
        if (!recycledWebViewHolders.isEmpty()) {
            webViewHolder = recycledWebViewHolders.removeAt(0)
        } else {
            webViewHolder = createWebViewHolder(article)
        }

        configureMraidWebViewWrapper(webViewHolder, article, isArticleLoadedFromLink)

        return webViewHolder
    }

    private fun createWebViewHolder(article: NewsArticle): WebViewHolder {
        val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue)

        val webView = webViewWrapper.getWebView()
        webView.setVerticalScrollBarEnabled(false)
        webView.getSettings().setDomStorageEnabled(true)
        webView.getSettings().setSupportZoom(allowWebViewUserZoom)
        webView.getSettings().setBuiltInZoomControls(allowWebViewUserZoom)
        webView.getSettings().setDisplayZoomControls(false)
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The WebView is pushed down by the action bar height so content starts below the bar.
        layoutParams.topMargin = UIUtils.actionBarHeight(context)
        webView.setLayoutParams(layoutParams)

        val frameLayout = FrameLayout(context)
        // The tag is how onDidRemovePage tells real page containers from the placeholder View.
        frameLayout.setTag(NewsPagerAdapterKt.WEB_VIEW_CONTAINER_TAG)
        frameLayout.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        frameLayout.addView(webView)

        return WebViewHolder(webView, frameLayout, webViewWrapper, article)
    }

    /**
     * Linear search comparing each holder's container with the view the Swiper removed; returns
     * null if the view is not a shown page.
     */
    private fun getHolderForView(view: View): WebViewHolder? {
        for (webViewHolder in webViewHolders) {
            if (view == webViewHolder.containerView) {
                return webViewHolder
            }
        }

        return null
    }

    /**
     * Installs a fresh listener on every use of a holder, binding it to this article and to
     * whether the page was loaded from a link.
     */
    private fun configureMraidWebViewWrapper(webViewHolder: WebViewHolder, article: NewsArticle, isArticleLoadedFromLink: Boolean) {
        webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
            override fun onSetSwipingEnabled(swipingEnabled: Boolean) {
                webViewListener.onSetSwipingEnabled(swipingEnabled)
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                webViewListener.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                webViewListener.onHideCustomView()
            }

            override fun onOpenSignIn() {
                webViewListener.onOpenSignIn()
            }

            override fun onLinkClicked(url: String?) {
                if (url != null) {
                    webViewListener.onLinkClicked(url, article)
                }
            }

            // For a link page the first URL request returns true and flips initialUrlLoaded; every
            // later request, and every request on an HTML page, returns false.
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
                if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                    webViewHolder.initialUrlLoaded = true
                    return true
                }
                return false
            }

            override fun contentInterceptedByClient(url: String): Boolean {
                var interceptedUrl = url
                val baseUrl = webViewHolder.baseUrl
                if (baseUrl != null) {
                    if (url.startsWith(baseUrl)) {
                        interceptedUrl = url.substring(baseUrl.length)
                    }
                }

                if (!webViewListener.photoGalleryUrlIntercepted(interceptedUrl, article)) {
                    onLinkClicked(url)
                }

                return true
            }

            override fun onEventReceived(eventName: String?, eventMetadata: String?) {
                httpEventProcessor.processEvent(eventName, eventMetadata, article)
            }

            override fun onConsoleMessage(message: String?) {
            }

            override fun onProgressChanged(view: WebView, progress: Int) {
                // Injects the article CSS into pages loaded from a link, once per page (keyed by cssInjectionGuid).
                if (isArticleLoadedFromLink) {
                    val articleContentProvider = articlesProvider.articleContentProviderForArticle(article.uuid())
                    // JSONObject.quote turns the CSS into a quoted JavaScript string literal with
                    // quotes and newlines escaped; a missing provider injects an empty stylesheet.
                    val cssLiteral = org.json.JSONObject.quote(articleContentProvider?.cssForFullHtmlContent ?: "")
                    view.evaluateJavascript(
                        "var head = document.getElementsByTagName('head')[0];" +
                                "if (head && !document.getElementById('$cssInjectionGuid')) {" +
                                "var styleNode = document.createElement('style');" +
                                "styleNode.id = '${cssInjectionGuid}';" +
                                "styleNode.type = \"text/css\";" +
                                "var styleText = document.createTextNode(${cssLiteral});" +
                                "styleNode.appendChild(styleText);" +
                                "head.appendChild(styleNode); }", null)
                }
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {
            }

            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                return null
            }

            override fun onWebViewLoaded(loaded: Boolean) {
            }

            override fun onSetConsent(consentData: String?) {
            }

            override fun onClose() {
            }
        })
    }

    /**
     * Stops the current load and shows about:blank before recycling, so a reused WebView does not
     * keep showing or loading the previous article.
     */
    override fun onDidRemovePage(view: View, position: Int) {
        if (view.getTag() == NewsPagerAdapterKt.WEB_VIEW_CONTAINER_TAG) {
            val webViewHolder = getHolderForView(view)
            if (webViewHolder != null) {
                webViewHolders.remove(webViewHolder)
                webViewHolder.webView.stopLoading()
                webViewHolder.webView.loadUrl("about:blank")
                webViewHolder.initialUrlLoaded = false
                recycledWebViewHolders.add(webViewHolder)
                loginStateProvider.get { loginState ->
                    loginState?.removeLoginStateListener(webViewHolder)
                }
            }
        }
    }

    /**
     * Replaces the article list and notifies both listeners before storing the server, so a page
     * built during those callbacks sees a null httpServer.
     */
    fun setArticlesProvider(articlesProvider: NewsFullArticlesProvider, httpServer: NewsArticleHttpServer) {
        this.articlesProvider = articlesProvider
        articles = articlesProvider.articles
        dataSetListener.dataSetUpdated()
        dataSourceListener?.onDataChanged()
        this.httpServer = httpServer

        paywallMeterOverlay?.httpServer = httpServer
    }

    /**
     * Starts the asset download chain at attempt 0; the HTML is shown only after assets succeed.
     */
    private fun loadAssetsForArticleAndDisplayInWebView(provider: NewsArticleContentProvider, article: NewsArticle, webViewHolder: WebViewHolder) {
        retryDownloadNonImageAssetsForArticle(article, 0, webViewHolder, provider)
    }

    /**
     * Stops login updates for every shown holder but leaves them in webViewHolders.
     */
    fun invalidate() {
        for (webViewHolder in webViewHolders) {
            loginStateProvider.get { loginState ->
                loginState?.removeLoginStateListener(webViewHolder)
            }
        }
    }

    override fun getPageCount(): Int {
        return articles.size
    }

    override fun setListener(dataSourceListener: Swiper.DataSource.Listener?) {
        this.dataSourceListener = dataSourceListener
    }

    /**
     * Finds the shown holder whose article has the same uuid as the article at index; returns null
     * for an index out of range or a page not currently shown.
     */
    fun mraidWebViewWrapperAtIndex(index: Int): MraidWebViewWrapper? {
        if (articles.isEmpty() || index < 0 || index >= articles.size) {
            return null
        }

        val article = articles[index]
        var resultWebViewHolder: WebViewHolder? = null

        for (webViewHolder in webViewHolders) {
            if (webViewHolder.article.uuid() == article.uuid()) {
                resultWebViewHolder = webViewHolder
                break
            }
        }

        return resultWebViewHolder?.mraidWebViewWrapper
    }

    /**
     * Reapplies the paywall layout to every shown page, for example after paywall state changes.
     */
    fun modifyViewsIfNeededByPaywall() {
        paywallMeterOverlay?.let {
            for (webViewHolder in webViewHolders) {
                val article = webViewHolder.article
                it.adjustViewsForPaywall(
                    webViewHolder.containerView,
                    webViewHolder.webView,
                    article
                )
            }
        }
    }

    /**
     * Tries at most three times: attempts 0, 1 and 2 call the download, and a failure at attempt 2
     * recurses with 3, which returns immediately. A missing provider ends the chain without
     * retrying.
     */
    private fun retryDownloadImagesForArticle(article: NewsArticle, attempts: Int) {
        val maximumRetryCount = 3
        if (attempts >= maximumRetryCount) {
            return
        }

        articlesProvider.articleContentProviderForArticle(article.uuid())?.downloadAssetsForArticle(
            article,
            NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML
        ) { succeeded ->
            if (!succeeded) {
                retryDownloadImagesForArticle(article, attempts + 1)
            }
        }
    }

    /**
     * Same three-attempt limit as the image retry; only a successful download moves on to loading
     * the HTML, on the main thread.
     */
    private fun retryDownloadNonImageAssetsForArticle(article: NewsArticle, attempts: Int, webViewHolder: WebViewHolder, provider: NewsArticleContentProvider) {
        val maximumRetryCount = 3
        if (attempts >= maximumRetryCount) {
            return
        }

        provider.downloadAssetsForArticle(article, NewsArticleAssetType.ASSETS) { succeeded ->
            if (!succeeded) {
                retryDownloadNonImageAssetsForArticle(article, attempts + 1, webViewHolder, provider)
            } else {
                // The download callback may come on another thread, and the WebView must be used
                // on the main thread.
                mainThreadExecutor.execute {
                    loadHtmlAfterDelay(webViewHolder, article.getContentHTMLDocument(), article)
                }
            }
        }
    }

    /**
     * The Handler is created on the calling thread, here the main thread, and the post runs after
     * the current message finishes. The holder must still be shown and still carry the same
     * article, since it may have been recycled for another article meanwhile.
     */
    private fun loadHtmlAfterDelay(webViewHolder: WebViewHolder, html: String?, article: NewsArticle) {
        Handler().postDelayed({
            if (this@NewsPagerAdapter.webViewHolders.contains(webViewHolder) &&
                webViewHolder.article.uuid() == article.uuid()) {
                webViewHolder.baseUrl = "http://localhost:" + httpServer?.listeningPort + "/" + article.uuid() + "/"
                webViewHolder.webView.loadDataWithBaseURL(
                    webViewHolder.baseUrl,
                    html,
                    "text/html; charset=UTF-8",
                    "UTF-8",
                    ""
                )
            }

            // Image download starts even when the HTML was not loaded because the holder had moved
            // on.
            retryDownloadImagesForArticle(article, 0)
        }, 0L)
    }

    /**
     * Only checks that the holder is still shown; unlike the HTML path it does not compare
     * articles.
     */
    private fun loadLinkAfterDelay(webViewHolder: WebViewHolder, url: String) {
        Handler().postDelayed({
            if (this@NewsPagerAdapter.webViewHolders.contains(webViewHolder)) {
                webViewHolder.webView.loadUrl(url)
            }
        }, 0L)
    }

    /**
     * Starts with an empty article list so getPageCount returns 0 before setArticlesProvider runs.
     */
    init {
        articles = ArrayList()
        loginStateProvider = Provider.loginStateProvider

        if (paywallInfoProvider !== null && paywallMeterOverlayListener !== null) {
            paywallMeterOverlay = PaywallMeterOverlay(
                context = context,
                globalKeyValueStore = globalKeyValueStore,
                paywallInfoProvider = paywallInfoProvider,
                listener = paywallMeterOverlayListener,
                iapContext = iapContext,
                accessInformationProvider = accessInformationProvider,
            )
        }
    }
}
