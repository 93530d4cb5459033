/*
 * Shows a swipeable pager of news articles and ties it to the paywall, purchases, analytics, ads
 * and sharing. The companion's createIntent and createIntentForRemoteArticle decide from network
 * state, paywall access and entitlements whether an article may open, prepare the shared article
 * provider factory and pack the choices into intent extras. onCreate reads those extras back,
 * builds a NewsPagerAdapter and a SwiperViewController, starts a local NewsArticleHttpServer over
 * the article provider and then calls setupView. Swiper callbacks (onPageDidAppear, onPan) keep
 * currentArticle, the toolbar indicator, title, share button and paywall overlays in step, and
 * NewsPaywall state callbacks re-run updatePaywall. One purchaseFlowViewPresenter field holds
 * whichever paywall, purchase or sign-in overlay is showing, and closeSwiper or onDestroy end the
 * screen and release the server, purchase manager and handlers.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat

import fi.keskisuomalainen.areader.R
import fi.selbenix.ads.AdManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.tryCatch
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onLinkClickedFromArticle
import fi.selbenix.maggio.library.event.onShareSheetOpen
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.news.analytics.ArticleShareIntentReceiver
import fi.selbenix.maggio.library.news.analytics.PageViewAnalyticsEventWriter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.analytics.onArticlePaymeterConsumed
import fi.selbenix.maggio.library.news.analytics.onArticlesViewClosed
import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import fi.selbenix.maggio.library.news.asset.PhotoPathProvider
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallArticleAccessStateListener
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.paywall.NewsPaywallStateListener
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.SubscriptionRestoreUiNotifier
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.swiper.Swiper
import fi.selbenix.swiper.SwiperView
import fi.selbenix.swiper.SwiperViewController

import java.io.File
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The activity implements the callbacks of the pager adapter, the swiper, the paywall and the
 * purchase overlay itself, so it is passed as the listener to each of them; most shared state sits
 * in nullable fields that stay null until onCreate and setupView fill them.
 */
class NewsArticleActivity : OrientationControlActivity(),
    NewsPagerAdapter.WebViewListener,
    Swiper.Delegate,
    NewsPagerAdapter.DataSetListener,
    PhotoPathProvider,
    PaywallInfoProvider,
    NewsPaywallArticleAccessStateListener,
    PurchaseFlowViewPresenter.Listener,
    NewsPaywallStateListener,
    PaywallMeterOverlay.Listener {

    private val adManagerHolder: AdManagerHolder = AdManagerHolder
    private lateinit var adManager: AdManager
    /**
     * Queried only when a gallery opens, to keep just the photos that have a local copy while
     * there is no connection.
     */
    private val networkStateProvider = NetworkStateProvider(this)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val eventListener: PageViewAnalyticsEventWriter = PageViewAnalyticsEventWriter()
    /**
     * Read once from NewsPaywallHolder when the activity object is built; null turns off the meter
     * strip, the adapter's paywall listeners and every metered-access path below.
     */
    private val paywall: NewsPaywall? = NewsPaywallHolder.paywall
    private val newsPaywallHtmlProvider: AssetPackHtmlProvider = AssetPackHtmlProvider
    private val screenTracker = ScreenTrackerHolder.screenTracker
    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.tracker
    private val articleProviderFactory = NewsArticlesSwiperContentProviderFactoryHolder.articleProviderFactory
    private val subscriptionRestoreUiNotifier = SubscriptionRestoreUiNotifier(this)
    private val productDetailManagerProvider = PurchaseManagerProvider

    /**
     * Builds a per-article ViewModel whose overlay files and strip texts decide whether a paywall
     * screen, a meter overlay or a meter strip is shown.
     */
    private val paywallViewModelProvider = ViewModelProvider(paywall, newsPaywallHtmlProvider)
    /**
     * The first lambda always answers false; the second forwards each restore result to
     * subscriptionRestoreUiNotifier.
     */
    private val paywallIapContext = PaywallIapContext({ false }) { iap, restored ->
        subscriptionRestoreUiNotifier.notifyUserIfNeeded(iap, restored)
    }

    private var titleView: TextView? = null
    /**
     * Copied from the display configuration in setupView; when true and there is more than one
     * page, updateTitle shows a page counter instead of any title.
     */
    private var showArticleCounter: Boolean = false

    /**
     * Optional title from the FORCED_BACK_TITLE extra; in updateTitle it wins over the section
     * name but not over the page counter.
     */
    private var forcedBackTitle: String? = null

    private var swiperController: SwiperViewController? = null
    private var swiperView: SwiperView? = null
    /**
     * Holds at most one overlay presenter; each paywall, purchase or sign-in request replaces it,
     * and the close callbacks dispose it and set it back to null.
     */
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var paywallMeterStripView: PaywallMeterStripView? = null
    /**
     * Set when metered access is requested and cleared on each page change and paywall callback;
     * while it is set, newsPaywallDidChangeAccessState can send the page view that was held back
     * for that article.
     */
    private var analyticsRequestedAccessForArticle: NewsArticle? = null

    private var httpServer: NewsArticleHttpServer? = null
    private var newsPagerAdapter: NewsPagerAdapter? = null
    private var currentArticle: NewsArticle? = null
    /**
     * Starts as the source given in the intent and is switched to ARTICLE after the first page
     * appears, so only the first page view reports how the swiper was entered.
     */
    private lateinit var navigationSource: PageViewEventListener.PageViewEventNavigationSource
    private var purchaseManager: PurchaseManager? = null
    private var articleLinkHandler: NewsArticleLinkHandler? = null
    /**
     * From the MODAL extra; a modal activity always shows the close button and never the section
     * name as title.
     */
    private var modal: Boolean = false
    private var shareArticleButton: ImageButton? = null
    private var frontTabTracker: FrontTabTracker? = null

    private lateinit var newsFullArticlesProvider: NewsFullArticlesProvider
    private lateinit var newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration

    /**
     * Last pan progress seen by onPan, compared with the next value to tell the swipe direction.
     */
    private var previousPercent: Float = 0f
    /**
     * Reported with page views, meter use and close analytics; it stays TAP until a pan with
     * positive progress arrives.
     */
    private var navigationGesture: Gesture = Gesture.TAP

    /**
     * From the UPDATE_FRONT_TAB extra, true by default; false makes updateFrontTabTracker a no-op.
     */
    private var isUpdatingFrontTabTrackerEnabled: Boolean = true

    private var articleOpener: NewsArticleOpener? = null
    private var groupId: String? = null
    private var accessEntitlements: Array<String>? = null

    private var overlayContainer: ViewGroup? = null
    private var toolbarScrollIndicator: ToolbarScrollIndicator? = null

    // Used to keep track of video viewing
    private var videoViewContainer: FrameLayout? = null
    /**
     * While true, the back key only leaves fullscreen video instead of closing the activity.
     */
    private var isDisplayingVideoInFullscreen: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate; when it finishes the activity, the isFinishing check below
        // returns before any field is set up, leaving nullable fields null and the lateinit ones
        // uninitialised.
        startLaunchActivityIfNeeded(this, savedInstanceState)

        super.onCreate(savedInstanceState)
        if (isFinishing) {
            return
        }
        forcedBackTitle = intent.getStringExtra(FORCED_BACK_TITLE)

        hideActionBar()
        adManager = adManagerHolder.adManager()

        // newsArticlesDisplayConfiguration is required so start fails if configuration is not passed
        val parcelableExtra = intent.getParcelableExtra<NewsArticlesDisplayConfiguration>(KEY_NEWS_DISPLAY_CONFIGURATION)
        newsArticlesDisplayConfiguration = checkNotNull(parcelableExtra) { "articlesDisplayConfiguration is null" }
        // Global slot, replaced below when the intent also carries a local slot: with global "a"
        // and local "b", ads are configured for "b"; with neither, no slot ads are configured.
        var slotIdentifier = intent.getStringExtra(KEY_GLOBAL_AD_SLOT_IDENTIFIER)
        // The cast throws if NAVIGATION_SOURCE is missing or of another type, so every intent must
        // carry it, as both factory methods in the companion do.
        navigationSource = intent.getSerializableExtra(NAVIGATION_SOURCE) as PageViewEventListener.PageViewEventNavigationSource
        // The two lambdas report the paywall's HTML access state for the current page and for a
        // given article; the last two arguments pass this activity only when a paywall exists and
        // null otherwise.
        val adapter = NewsPagerAdapter(
            this,
            this,
            this,
            paywallIapContext,
            newsArticlesDisplayConfiguration.allowWebViewUserZoom,
            { articleAccess(currentArticle) },
            { article -> articleAccess(article) },
            this.takeIf { paywall != null },
            this.takeIf { paywall != null },
        )
        newsPagerAdapter = adapter
        // The controller owns the SwiperView that setupView later places in the layout, and
        // reports page and pan events back to this activity.
        swiperController = SwiperViewController(this, adapter, this)


        val localAdSlotIdentifier = intent.getStringExtra(KEY_LOCAL_AD_SLOT_IDENTIFIER)
        if (localAdSlotIdentifier != null) {
            slotIdentifier = localAdSlotIdentifier
        }

        if (slotIdentifier != null) swiperController?.configureSlotAds(adManager, slotIdentifier)
        groupId = intent.getStringExtra(GROUP_ID)

        // Looked up by groupId, which may be null; a missing entry leaves the tracker null, and
        // front tab updates then do nothing.
        frontTabTracker = FrontTabTrackerHolder.frontTabTrackers[groupId]

        // Without a factory nothing can be shown, so startup fails with IllegalStateException.
        newsFullArticlesProvider = articleProviderFactory?.invoke(groupId)
            ?: throw IllegalStateException("no article provider factory available")

        // Falls back to a function that always returns null when no feed provider factory is
        // registered.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
            ?: { null }
        httpServer = NewsArticleHttpServer(
            newsFullArticlesProvider,
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            0,
        )

        // Started before the adapter gets it, so the adapter and later overlay presenters receive
        // a running server; onDestroy stops it.
        httpServer!!.start()

        // Pages can be built only from this point, which is why dataSetUpdated ignores calls until
        // setupView has created the views.
        newsPagerAdapter?.setArticlesProvider(newsFullArticlesProvider, httpServer!!)

        // Observe paywall changes to update access states for articles
        paywall?.addStateListener(this)

        // Shares paywallIapContext with the adapter and the overlay presenters, so purchases and
        // restores started from any of them report through the same context.
        purchaseManager = productDetailManagerProvider.productDetailManager(this, paywallIapContext)

        val articleLinkJs = intent.getStringExtra(ARTICLES_LINK_ID_EXTRACTOR_JS)
        // Link handling by article id exists only when the intent carries the extractor script;
        // its callback opens the matched id with fromLink true.
        if (articleLinkJs != null) {
            articleLinkHandler = NewsArticleLinkHandler(
                articleLinkJs,
                intent.extras,
            ) { id, _, completion ->
                openArticle(id, true, completion)
            }
        }

        this.modal = intent.getBooleanExtra(MODAL, false)

        isUpdatingFrontTabTrackerEnabled = intent.getBooleanExtra(UPDATE_FRONT_TAB, true)
        articleOpener = NewsArticleOpener.factory?.newArticleOpener()

        accessEntitlements = intent.getStringArrayExtra(ACCESS_ENTITLEMENTS)

        // Needs the adapter, the swiper controller and the article provider set above.
        setupView()
    }

    public override fun onDestroy() {
        // Releases the local server, the analytics page session, the purchase manager, the link
        // handler and the adapter before the framework teardown; each nullable field may still be
        // null if onCreate returned early.
        httpServer?.stop()
        eventListener.onClose()
        purchaseManager?.dispose(this)
        articleLinkHandler?.invalidate()
        newsPagerAdapter?.invalidate()
        super.onDestroy()
    }

    public override fun onPause() {
        super.onPause()
        // Page-view analytics are closed on every pause, and onDestroy calls onClose again when
        // the activity finishes.
        eventListener.onClose()
    }

    private fun setupView() {
        // Must run after onCreate has built the adapter and controller, because it reads the
        // adapter's page count and the controller's swiperView.
        setContentView(R.layout.m_news_swiper)

        val container = findViewById<FrameLayout>(R.id.m_articles_swiperview_container)
        toolbarScrollIndicator = findViewById(R.id.m_articles_toolbar_scrollindicator)
        overlayContainer = findViewById(R.id.m_overlay_container)

        // The meter strip exists only with a paywall; updateMeterStrip later sets its texts and
        // the toolbar height.
        if (paywall != null) {
            val extraContentContainer = toolbarScrollIndicator?.findViewById<FrameLayout>(R.id.m_extra_content_container)
            paywallMeterStripView = PaywallMeterStripView(
                context = this,
                backgroundColor = this.newsArticlesDisplayConfiguration.paymeterBackgroundColor,
                foregroundColor = this.newsArticlesDisplayConfiguration.paymeterTextColor,
            ).apply {
                // Tapping get access opens the purchase overlay and then logs the tap for the
                // article on screen, if any.
                setOnGetAccessClickListener {
                    onPaywallMeterSubscribe()
                    currentArticle?.let { onPaymeterGetAccessTapped(it) }
                }
            }
            extraContentContainer?.addView(paywallMeterStripView)
        }

        // use the m_articles_top_bar_content layout for the top bar
        val inflater = layoutInflater
        // Inflated with attachToRoot false and then added to the inner content group, not to
        // toolbarScrollIndicator itself.
        val topBarContent = inflater.inflate(R.layout.m_articles_top_bar_content, toolbarScrollIndicator, false)
        toolbarScrollIndicator?.findViewById<ViewGroup>(R.id.m_top_scroll_bar_content)?.addView(topBarContent)

        // One indicator step per page; with no adapter the indicator gets zero steps.
        toolbarScrollIndicator?.numSteps = newsPagerAdapter?.pageCount ?: 0

        titleView = toolbarScrollIndicator?.findViewById(R.id.m_articles_top_scroll_bar_title)
        titleView?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserForegroundColor)

        val scrollIndicator = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator)
        val scrollBackground = toolbarScrollIndicator?.findViewById<View>(R.id.m_scroll_indicator_background)

        showArticleCounter = newsArticlesDisplayConfiguration.showArticleCounter

        scrollIndicator?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)
        scrollBackground?.setBackgroundColor(newsArticlesDisplayConfiguration.articleBrowserDividerColor)

        // Without a swiper view the rest of the setup (close mode, share button and start page) is
        // skipped.
        val swiperView = swiperController?.swiperView ?: return
        this.swiperView = swiperView
        swiperView.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
        )

        configureCloseMode(newsArticlesDisplayConfiguration)

        val shareButton = toolbarScrollIndicator?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_share_article_button)
        shareButton?.setOnClickListener { shareCurrentArticle() }
        shareButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor)
        shareArticleButton = shareButton

        container.addView(this.swiperView)

        // Runs last, once the swiper view is in the container, so the first page is chosen on an
        // attached view.
        setStartPosition(swiperView)
    }

    private fun configureCloseMode(newsArticlesDisplayConfiguration: NewsArticlesDisplayConfiguration) {
        val container = toolbarScrollIndicator?.findViewById<LinearLayout>(R.id.m_articles_top_bar_container)
        val closeButton = toolbarScrollIndicator?.findViewById<Button>(R.id.m_articles_top_scroll_bar_close_button)
        val backButton = toolbarScrollIndicator?.findViewById<ImageButton>(R.id.m_articles_top_scroll_bar_back_button)
        val title = toolbarScrollIndicator?.findViewById<TextView>(R.id.m_articles_top_scroll_bar_title)

        // The back button and a clickable title are used unless the configuration asks for
        // CLOSE_BUTTON, and a modal activity always gets the close button; for example
        // SECTION_NAME shows the back button when not modal but Close when modal.
        if (newsArticlesDisplayConfiguration.articleCloseMode != ArticleCloseMode.CLOSE_BUTTON && !modal) {
            closeButton?.visibility = View.GONE
            backButton?.visibility = View.VISIBLE
            backButton?.setColorFilter(newsArticlesDisplayConfiguration.articleBrowserTintColor)
            title?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)

            backButton?.setOnClickListener {
                closeSwiper()
            }

            title?.setOnClickListener {
                closeSwiper()
            }

            // With a back button the bar container gets horizontal padding on both sides.
            val closeButtonHorizontalPadding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_horizontal_padding)
            container?.setPadding(closeButtonHorizontalPadding, 0, closeButtonHorizontalPadding, 0)
        } else {
            closeButton?.visibility = View.VISIBLE

            closeButton?.setOnClickListener {
                closeSwiper()
            }
            closeButton?.text = localeContext.getString(R.string.ui_close_button)
            closeButton?.setTextColor(newsArticlesDisplayConfiguration.articleBrowserTintColor)

            // With the close button only the title gets extra left padding.
            val extraLeftPadding = resources.getDimensionPixelSize(R.dimen.m_articles_top_bar_title_left_padding)
            title?.setPadding(extraLeftPadding, 0, 0, 0)

            backButton?.visibility = View.GONE
        }
    }

    private fun setStartPosition(swiperView: SwiperView) {
        // UUID.fromString throws for a missing or malformed SOURCE_ARTICLE_ID; if no article in
        // the provider has that id, indexOfFirst yields -1 and that value goes to both the
        // indicator and the swiper.
        val articleUUID = UUID.fromString(intent.getStringExtra(SOURCE_ARTICLE_ID))
        val index = newsFullArticlesProvider.articles.indexOfFirst { it.uuid() == articleUUID }
        toolbarScrollIndicator?.currentStep = index
        swiperView.setCurrentPageIndex(index, false)
    }

    private fun setToolbarAdditionalHeight(additionalHeight: Int) {
        val layoutParams = toolbarScrollIndicator?.layoutParams
        // Height is the platform action bar height plus the extra part: with extra 0 the toolbar
        // is just the action bar height, and while the meter strip shows, its dimension is added.
        val toolbarHeight = UIUtils.actionBarHeight(this) + additionalHeight
        layoutParams?.height = toolbarHeight
    }

    override fun dataSetUpdated() {
        // Both views exist only after setupView, so calls from the adapter before that are
        // ignored.
        if (swiperView == null) return

        if (toolbarScrollIndicator == null) return

        // Reloads pages first so the page count and current index read below are already updated.
        swiperView!!.reloadData()

        toolbarScrollIndicator?.numSteps = newsPagerAdapter?.pageCount ?: 0
        toolbarScrollIndicator?.currentStep = swiperView!!.currentPageIndex
    }

    override fun photoGalleryUrlIntercepted(url: String, article: NewsArticle): Boolean {
        // Returns true to tell the adapter the URL was taken as a gallery tap; false leaves the
        // URL to the caller.
        val photos = photoGalleryFromUrl(url, article)
        if (photos != null) {
            // indexOfFirst can give -1, which openGallery raises to 0.
            val startIndex = photos.indexOfFirst { photo -> photo.matchesUrl(url) }
            startLoadingGalleryPhotos(article)
            openGallery(photos, startIndex, article)
            return true
        } else {
            return false
        }
    }

    private fun openGallery(photos: List<NewsPhoto>, startIndex: Int, article: NewsArticle) {
        var photos = photos
        // Offline, only photos that have a localName, meaning a downloaded copy, are kept.
        if (!this.networkStateProvider.isInternetConnectionAvailable) {
            val availablePhotos = photos
                .filter { photo -> photo.localName != null }
            photos = availablePhotos
        }
        // An empty list opens nothing, even though the interception has already reported true.
        if (photos.isEmpty()) {
            return
        }
        // articleIndex is -1 when the article is not in the provider; titleFromSection then
        // matches only a section whose page number is 0 or below.
        val articleIndex = newsFullArticlesProvider.articles.indexOf(article)
        val fragment = PhotoGalleryFragment.newInstance(
            gallery = ArrayList(photos),
            initialIndex = Math.max(0, startIndex),
            containerArticle = article,
            section = sectionNameForPageIndex(
                articleIndex,
                newsFullArticlesProvider,
            ),
            navigationSource = "article",
        )
        // Added to the overlay container and to the back stack, so the back key pops the gallery
        // before it reaches this activity.
        supportFragmentManager.beginTransaction()
            .add(R.id.m_overlay_container, fragment, "photo_gallery")
            .addToBackStack("Photo Gallery")
            .commit()
    }

    /**
     * Starts downloads of the photos the HTML needs and of the gallery photos with empty
     * completions; the gallery opens without waiting for them.
     */
    private fun startLoadingGalleryPhotos(article: NewsArticle) {
        val uuid = article.uuid()
        val provider = newsFullArticlesProvider.articleContentProviderForArticle(uuid)
        provider?.downloadAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML) {}
        provider?.downloadAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS) {}
    }

    override fun localPathFromLocalName(localName: String, articleUuid: String): String {
        // UUID.fromString throws for a malformed id; when the provider has no asset directory for
        // the article the parent is null, and java.io.File then uses localName alone, resolved
        // against the working directory.
        val uuid = UUID.fromString(articleUuid)
        return File(newsFullArticlesProvider.feedAssetDirForArticle(uuid)?.assetDirPathForArticle(articleUuid), localName).absolutePath
    }

    private fun articleAtIndex(index: Int): NewsArticle? {
        // Bounds check so swiper indexes outside the list, such as -1, give null instead of
        // throwing.
        if (index >= 0 && index < newsFullArticlesProvider.articles.size) {
            return newsFullArticlesProvider.articles[index]
        } else {
            return null
        }
    }

    override fun onPageDidAppear(index: Int) {
        screenTracker.currentScreenChanged("ArticlePageSwipe")
        // currentArticle is set first because updateTitle, updateShareButtonVisibility and
        // updatePaywall all read it.
        currentArticle = articleAtIndex(index)
        val wrapper = newsPagerAdapter?.mraidWebViewWrapperAtIndex(index)
        // The MRAID wrapper of the new page is told it appeared; onPageDidDisappear sends the
        // matching didDisappear.
        wrapper?.didAppear()
        toolbarScrollIndicator?.currentStep = index
        updateTitle(index)
        updateShareButtonVisibility()
        updatePaywall()

        currentArticle?.let {
            val viewModel = paywallViewModelProvider.viewModel(it)
            // Any meter overlay, paywall overlay or paywall file counts as an overlay; then only
            // onNavigatedToPageWithOverlay is logged, and the normal page view waits until metered
            // access is granted through newsPaywallDidChangeAccessState.
            val meterOverlayVisible = viewModel.meterOverlayFile != null || viewModel.paywallOverlayFile != null
            val paywallVisible = viewModel.paywallFile != null
            val overlayVisible = meterOverlayVisible || paywallVisible

            if (overlayVisible) {
                eventListener.onNavigatedToPageWithOverlay(it)
            } else {
                analyticsSendOnNavigatedToPage(it, index)
            }

            previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(it.analyticsData)
        }
        navigationSource = PageViewEventListener.PageViewEventNavigationSource.ARTICLE
        // A request made for an earlier page must not trigger a page view after swiping away.
        analyticsRequestedAccessForArticle = null
    }

    override fun onBackPressed() {
        // Fullscreen video is left first; a second back press then closes the activity.
        if (isDisplayingVideoInFullscreen) {
            onHideCustomView()
            return
        }
        // Records the current article's tab before the default back handling finishes the
        // activity.
        updateFrontTabTracker()
        super.onBackPressed()
    }

    /**
     * Sends the held-back page view only when the article whose access changed is the one this
     * activity asked access for and is still on screen.
     */
    override fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID) {
        updatePaywall()

        analyticsRequestedAccessForArticle?.let {
            if (it.uuid() == article && it == currentArticle) {
                // With no swiper view this return leaves the function before the request marker
                // below is cleared.
                val index = swiperView?.currentPageIndex ?: return
                analyticsSendOnNavigatedToPage(it, index)
            }
        }
        analyticsRequestedAccessForArticle = null
    }

    override fun newsPaywallDidChangeState(newsPaywall: NewsPaywall) {
        updatePaywall()
        analyticsRequestedAccessForArticle = null
    }

    /**
     * Unknown product identifiers are ignored; the current presenter becomes the purchase error
     * listener before the purchase starts, so errors reach the overlay that began it.
     */
    override fun onStartPurchase(productIdentifier: String) {
        val product = paywallIapContext.productForIdentifier(productIdentifier)
        if (product != null) {
            paywallIapContext.purchaseErrorListener = purchaseFlowViewPresenter
            purchaseManager?.purchase(product)
        }
    }

    override fun onRestorePurchases() {
        purchaseManager?.restorePurchases()
    }

    override fun paywallViewModel(article: NewsArticle): ViewModel = paywallViewModelProvider.viewModel(article)

    /**
     * Gives "unknown" both when there is no paywall and when the paywall returns null.
     */
    private fun articleAccess(article: NewsArticle?): String {
        return paywall?.accessHtmlContextStateForArticle(article) ?: "unknown"
    }

    /**
     * The default handling runs only when a purchase manager exists and reports false for the
     * result; with no purchase manager the result is dropped.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = purchaseManager?.processActivityResult(requestCode, data)
        if (result == false) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun requestMeteredAccessToArticle(article: NewsArticle) {
        // Only an article in CAN_BE_ACCESSED_VIA_METERED_PAYWALL state consumes the meter; any
        // other state, or no paywall, changes nothing.
        if (paywall != null && paywall.accessStateForArticle(article) == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
            analyticsRequestedAccessForArticle = article
            // The listener is added before the request, so a change reported while the request
            // runs still reaches newsPaywallDidChangeAccessState.
            paywall.addArticleListener(this, article.uuid())
            paywall.requestMeteredAccessToArticle(article)

            val articleIndex = newsFullArticlesProvider.articles.indexOf(article)
            // Logged right after the request, so the counts read from the paywall are those it
            // reports after this request.
            onArticlePaymeterConsumed(
                article,
                navigationSource,
                navigationGesture,
                sectionNameForPageIndex(articleIndex, newsFullArticlesProvider),
                paywall.numberOfRemainingFreeArticles,
                paywall.numberOfUsedFreeArticles,
                paywall.numberOfFreeArticlesForPeriod,
                paywall.paymeterConsumedByArticle(article),
            )
        }
    }

    override fun onSetSwipingEnabled(enabled: Boolean) {
        swiperController?.setSwipeEnabled(enabled)
    }

    /**
     * Needs both a paywall screen file and the overlay container; the new presenter, tagged
     * "purchase", replaces any presenter held before.
     */
    override fun onPaywallMeterSubscribe() {
        val file = newsPaywallHtmlProvider.paywallScreenFile
            ?: return

        val container = overlayContainer
            ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer = httpServer,
            htmlProvider = newsPaywallHtmlProvider,
            initialHtml = file,
            containerView = container,
            paywall = paywall,
            iapContext = paywallIapContext,
            accessInformationProvider = { articleAccess(currentArticle) },
            initialContext = "purchase",
        ).apply {
            listener = this@NewsArticleActivity
            presentView(currentArticle)
        }
    }

    override fun onCloseButtonClicked() {
        // A presenter opened in the "paywall" context is disposed with false and then the whole
        // swiper closes; purchase and sign-in overlays are disposed with true and the article
        // stays open.
        val isPaywall = purchaseFlowViewPresenter?.initialContext == "paywall"
        purchaseFlowViewPresenter?.dispose(!isPaywall)
        purchaseFlowViewPresenter = null
        if (isPaywall) {
            closeSwiper()
        }
    }

    override fun onOpenSignIn() {
        openSignIn()
    }

    override fun onCloseViewRequest() {
        // Disposes the current overlay without closing the swiper, whatever its context.
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
    }

    override fun onSignInClicked() {
    }

    override fun onResetMeterClicked() {
        // Disposes the overlay and resets the paywall meter through debug_resetMeter.
        purchaseFlowViewPresenter?.dispose(true)
        purchaseFlowViewPresenter = null
        paywall?.debug_resetMeter()
    }

    override fun onPaywallMeterSignIn() {
        openSignIn()
    }

    private fun updatePaywall() {
        // Does nothing until a page has appeared; otherwise the paywall screen, meter strip and
        // adapter pages are all refreshed from one view model.
        val article = currentArticle ?: return
        val viewModel = paywallViewModelProvider.viewModel(article)

        updatePaywallScreen(viewModel.paywallFile, article)
        updateMeterStrip(viewModel.meterStripText, viewModel.meterStripGetAccessText)

        newsPagerAdapter?.modifyViewsIfNeededByPaywall()
    }

    private fun updatePaywallScreen(file: File?, article: NewsArticle) {
        // A new "paywall" presenter opens each time the view model has a paywall file, replacing
        // the field; its access information stays bound to the given article rather than to
        // whatever page is current later.
        val container = overlayContainer ?: return
        if (file == null) return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer = httpServer,
            htmlProvider = newsPaywallHtmlProvider,
            initialHtml = file,
            containerView = container,
            paywall = paywall,
            iapContext = paywallIapContext,
            accessInformationProvider = { articleAccess(article) },
            initialContext = "paywall",
        ).apply {
            listener = this@NewsArticleActivity
            presentView(currentArticle)
        }
    }

    private fun updateMeterStrip(text: String?, getAccessText: String?) {
        // A text grows the toolbar by the strip height and fills the strip; null shrinks the
        // toolbar back to the action bar height without touching the strip view.
        if (text != null) {
            setToolbarAdditionalHeight(resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height))
            paywallMeterStripView?.setText(text)
            paywallMeterStripView?.setGetAccessText(getAccessText)
        } else {
            setToolbarAdditionalHeight(0)
        }
    }

    private fun openSignIn() {
        // Same overlay flow as the purchase screen but with the sign-in file and the "signin"
        // context; with no file or container nothing opens.
        val file = newsPaywallHtmlProvider.signInScreenFile
            ?: return

        val container = overlayContainer
            ?: return

        purchaseFlowViewPresenter = PurchaseFlowViewPresenter(
            httpServer = httpServer,
            htmlProvider = newsPaywallHtmlProvider,
            initialHtml = file,
            containerView = container,
            paywall = paywall,
            iapContext = paywallIapContext,
            accessInformationProvider = { articleAccess(currentArticle) },
            initialContext = "signin",
        ).apply {
            listener = this@NewsArticleActivity
            presentView(currentArticle)
        }
    }

    override fun onPageDidDisappear(index: Int) {
        // Pairs with onPageDidAppear so a page leaving view is told through its MRAID wrapper.
        val wrapper = newsPagerAdapter?.mraidWebViewWrapperAtIndex(index)
        wrapper?.didDisappear()
    }

    override fun onPan(percent: Float, articleIndex: Int, direction: Int) {
        // Rising progress counts as a left swipe and falling progress as a right swipe: 0.2 then
        // 0.4 gives LEFT_SWIPE, 0.4 then 0.3 gives RIGHT_SWIPE; a percent of 0 keeps the last
        // gesture.
        if (percent > 0) {
            navigationGesture = if (previousPercent < percent) Gesture.LEFT_SWIPE else Gesture.RIGHT_SWIPE
        }

        previousPercent = percent
        // remainingPercent is 1 - percent and passedPercent works out equal to percent: for 0.3
        // they are 0.7 and 0.3.
        val remainingPercent = 1 - percent
        val passedPercent = 1 - remainingPercent

        // isFirst holds for articleIndex -1 with any nonzero direction, isLast for direction -1 on
        // any index other than the last page, and isMiddle for everything else.
        val isFirst = articleIndex == -1 && direction != 0
        val isLast = direction == -1 && articleIndex != (newsPagerAdapter?.pageCount ?: 0) - 1
        val isMiddle = !isFirst && !isLast

        // With height 100 and percent 0.3, isFirst moves the toolbar to y -70 and isLast moves it
        // to y -30; isMiddle puts it back at 0.
        if (isFirst) {
            toolbarScrollIndicator?.let { it.y = -(it.height * remainingPercent) }
        }

        if (isLast) {
            toolbarScrollIndicator?.let { it.y = -(it.height * passedPercent) }
        }

        if (isMiddle) {
            toolbarScrollIndicator?.y = 0f
        }

        // The indicator also gets the raw values, to draw progress between steps.
        toolbarScrollIndicator?.setScrollIndicatorProgress(percent, articleIndex, direction)
    }

    @SuppressLint("SetTextI18n")
    private fun updateTitle(articleIndex: Int) {
        // The localized default section title is used when no section starts at or before this
        // page.
        val articlesSection = titleFromSection(articleIndex, newsFullArticlesProvider)
            ?: localeContext.getString(R.string.ui_default_news_section_title)

        val articleCount = newsPagerAdapter?.pageCount ?: 0

        if (showArticleCounter && articleCount > 1) {
            titleView?.text = "${(articleIndex + 1)} / ${articleCount}"
            return
        }

        forcedBackTitle?.let {
            titleView?.text = it
            return
        }

        if (newsArticlesDisplayConfiguration.articleCloseMode == ArticleCloseMode.SECTION_NAME && !modal) {
            titleView?.text = articlesSection
        } else {
            titleView?.text = ""
        }
    }

    /**
     * Without a paywall the meter counts go out as 0 and the consumed flag as false.
     */
    private fun analyticsSendOnNavigatedToPage(article: NewsArticle, index: Int) = eventListener.onNavigatedToPage(
        article,
        navigationSource,
        navigationGesture,
        sectionNameForPageIndex(index, newsFullArticlesProvider),
        paywall?.numberOfRemainingFreeArticles ?: 0,
        paywall?.numberOfUsedFreeArticles ?: 0,
        paywall?.numberOfFreeArticlesForPeriod ?: 0,
        paywall?.paymeterConsumedByArticle(article) ?: false,
    )

    /**
     * Skipped when the intent turned tracking off; otherwise the provider's tab id for the current
     * article, if any, is passed to the group's tracker.
     */
    private fun updateFrontTabTracker() {
        if (!isUpdatingFrontTabTrackerEnabled) {
            return
        }

        currentArticle?.let {
            newsFullArticlesProvider.tabIdForArticle(it)?.let { tabId ->
                frontTabTracker?.frontTabChangedToTab(tabId)
            }
        }
    }

    private fun shareCurrentArticle() {
        // Nothing is shared without a current article and a non-empty share link, matching
        // updateShareButtonVisibility hiding the button in those cases.
        val article = currentArticle ?: return

        if (article.shareLinkUrl.isNullOrEmpty()) {
            return
        }

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, article.title + " " + article.shareLinkUrl)

        onShareSheetOpen(article)

        // From API 22 the chooser gets an IntentSender for ArticleShareIntentReceiver, and the
        // article travels in that receiver's static field because the PendingIntent carries no
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ArticleShareIntentReceiver.currentArticle = article
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                Intent(this, ArticleShareIntentReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivity(Intent.createChooser(intent, null, pendingIntent.intentSender))
        } else {
            startActivity(Intent.createChooser(intent, null))
        }
    }

    private fun updateShareButtonVisibility() {
        // Both a null current article and a null or empty link hide the button.
        if (currentArticle?.shareLinkUrl.isNullOrEmpty()) {
            shareArticleButton?.visibility = View.GONE
        } else {
            shareArticleButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the first gallery holding a photo whose URL matches, or null when there are no
     * galleries or none match.
     */
    private fun photoGalleryFromUrl(url: String, article: NewsArticle): List<NewsPhoto>? {
        val photoGalleries = article.photoGalleries
        photoGalleries?.let {
            for (photos in photoGalleries) {
                val photo = photos.firstOrNull { it.matchesUrl(url) }
                if (photo != null) {
                    return photos
                }
            }
        }
        return null
    }

    override fun onLinkClicked(url: String, article: NewsArticle) {
        // Every clicked link is logged, whether it is then opened in the app or handed to an
        // external app.
        onLinkClickedFromArticle(url, article)
        val articleLinkHandler = articleLinkHandler
        if (articleLinkHandler != null) {
            var completed = false
            // May run before or after handleUrl returns; completed lets the code below skip
            // showing the loading indicator when opening already finished, and a failed open falls
            // back to the raw URL.
            val onArticleOpened = { opened: Boolean ->
                completed = true
                findViewById<FrameLayout>(fi.selbenix.maggio.library.standalone.R.id.loadContentFromLinkIndicator)
                    ?.visibility = View.GONE
                if (!opened) {
                    CommonIntentLauncher.openUrl(url, this)
                }
            }
            // Parsing through java.net.URL gives null for malformed URLs, which are then opened
            // externally as they were given.
            val validUrl = tryCatch { URL(url) }?.toString()
            if (validUrl != null) {
                // handleUrl returning false means the handler does not take this URL, so it goes
                // to an external app.
                if (!articleLinkHandler.handleUrl(validUrl, onArticleOpened)) {
                    CommonIntentLauncher.openUrl(validUrl, this)
                } else if (!completed) {
                    // Shown only while the article is still loading; onArticleOpened hides it
                    // again.
                    findViewById<FrameLayout>(fi.selbenix.maggio.library.standalone.R.id.loadContentFromLinkIndicator)
                        ?.visibility = View.VISIBLE
                }
            } else {
                CommonIntentLauncher.openUrl(url, this)
            }
        } else {
            CommonIntentLauncher.openUrl(url, this)
        }
    }

    private fun openArticle(articleId: String, fromLink: Boolean, completion: (Boolean) -> Unit) {
        // Without an opener the completion gets false, which in onLinkClicked opens the link
        // externally.
        val articleOpener = articleOpener
        if (articleOpener != null) {
            articleOpener.openArticleId(
                articleId,
                groupId,
                PageViewEventListener.PageViewEventNavigationSource.ARTICLE,
                fromLink,
                true,
                completion,
            )
        } else {
            completion(false)
        }
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // Only FrameLayout custom views are taken over; any other view leaves the activity
        // unchanged.
        if (view is FrameLayout) {
            isDisplayingVideoInFullscreen = true
            videoViewContainer = view
            // MATCH_PARENT for both dimensions, so the video fills the overlay.
            overlayContainer?.addView(videoViewContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Fullscreen flag and full orientation support stay on until onHideCustomView clears
            // them.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            enableFullOrientationSupport()
        }
    }

    override fun onHideCustomView() {
        // Reverses onShowCustomView: clears fullscreen, removes the video view and restores the
        // default orientation rules.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        overlayContainer?.removeView(videoViewContainer)
        isDisplayingVideoInFullscreen = false
        videoViewContainer = null

        setDefaultOrientationSupport()
    }

    private fun closeSwiper() {
        // Close analytics and the front tab update run only when a page is on screen; the screen
        // tracking, finish and transition below always run.
        currentArticle?.let { article ->
            val index = newsFullArticlesProvider.articles.indexOf(article)
            onArticlesViewClosed(
                article,
                navigationSource,
                navigationGesture,
                sectionNameForPageIndex(index, newsFullArticlesProvider),
                paywall?.numberOfRemainingFreeArticles ?: 0,
                paywall?.numberOfUsedFreeArticles ?: 0,
                paywall?.numberOfFreeArticlesForPeriod ?: 0,
                paywall?.paymeterConsumedByArticle(article) ?: false,
            )

            updateFrontTabTracker()
        }
        this.screenTracker.currentScreenChanged("CloseArticleSwiper")
        // Reports a move back to the section front, using the tracker's section-front analytics
        // data.
        this.previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(this.previousAnalyticsDataTracker.currentSectionFrontAnalyticsData)

        finish()
        // The exit animation is set right after finish so it replaces the default transition.
        overridePendingTransition(R.anim.m_fade_in, R.anim.m_slide_out_down)
    }

    companion object {

        const val SOURCE_ARTICLE_ID: String = "source_article_id"
        const val NAVIGATION_SOURCE: String = "navigation_source"
        const val ARTICLES_LINK_ID_EXTRACTOR_JS: String = "articles_link_id_extractor_js"
        const val KEY_NEWS_DISPLAY_CONFIGURATION: String = "news_display_configuration"
        const val KEY_GLOBAL_AD_SLOT_IDENTIFIER: String = "global_ad_slot_identifier"
        const val KEY_LOCAL_AD_SLOT_IDENTIFIER: String = "local_ad_slot_identifier"
        const val UPDATE_FRONT_TAB: String = "update_front_tab"
        const val GROUP_ID: String = "group_id"
        const val MODAL: String = "modal"
        /**
         * Intent extra keys shared by the factory methods below and onCreate.
         */
        const val ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS: String = "all_access_entitlement_product_tags"
        const val ACCESS_ENTITLEMENTS: String = "access_entitlements"
        const val FORCED_BACK_TITLE: String = "forced_back_title"

        @JvmStatic
        fun createIntent(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            configuration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            callbacks: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            batchMode: Boolean,
            updateFrontTab: Boolean,
            modal: Boolean,
            forcedBackTitle: String?,
        ): Intent? {
            val network = NetworkStateProvider(activity)
            // Articles that must come from an external URL cannot open offline; the user gets a
            // toast and no intent is made.
            if (!network.isInternetConnectionAvailable && article.shouldBeLoadedFromExternalUrl()) {
                Toast.makeText(
                    activity, LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG,
                ).show()
                return null
            }
            // Articles with swiping disabled always open alone, whatever the caller asked.
            var batchMode = article.swipeDisabled || batchMode

            if (paywall != null) {
                val accessState = paywall.accessStateForArticle(article)
                // && binds tighter than ||, so this reads (no full access and metered) or premium:
                // a premium article enters this branch even for users with full access.
                if (!newsAccess.userHasAccessToFullArticles && accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL || accessState == NewsArticleAccessState.NEEDS_PREMIUM_ACCESS) {
                    if (accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        // The metered request is made here, before the activity starts, for
                        // articles opened through the meter.
                        paywall.requestMeteredAccessToArticle(article)
                    }

                    // A temporary provider is built only to find the article's index, so the
                    // consumed-meter event can carry its section name.
                    val tempProvider = NewsArticlesSwiperContentProviderFactoryHolder.newsFullArticleProviderFactory(activity, groupId, batchMode, article.uuid())
                    val articleIndex = tempProvider.articles.indexOf(article)

                    if (accessState == NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL) {
                        onArticlePaymeterConsumed(
                            article,
                            navigationSource,
                            Gesture.TAP,
                            sectionNameForPageIndex(articleIndex, tempProvider),
                            paywall.numberOfRemainingFreeArticles,
                            paywall.numberOfUsedFreeArticles,
                            paywall.numberOfFreeArticlesForPeriod,
                            paywall.paymeterConsumedByArticle(article),
                        )
                    }
                } else if (paywall.accessStateForArticle(article) == NewsArticleAccessState.NO_ACCESS) {
                    // An article the paywall reports as NO_ACCESS is not opened at all.
                    return null
                }
            } else if (article.meteredPaywallAccess != NewsArticle.MeteredPaywallAccess.FREE || newsAccess.userHasAccessToFullArticles) {
                if (!newsAccess.userHasAccessToFullArticles) {
                    val showLoginOption = !userProfile.isAuthenticated &&
                        userProfile.isUserLoginEnabled

                    val configuration = userProfile.appConfig?.paywallConfiguration
                        ?.paywallDisplayConfiguration
                        ?.noNewsAccessPaywallConfiguration

                    showNoNewsAccessPaywallAlert(
                        context = activity,
                        localeContext = localeContext,
                        configuration = configuration,
                        showSignIn = showLoginOption,
                        showLoginCallbacks = callbacks,
                    )
                    return null
                }
            } else {
                // A free article opened without full access is shown on its own
                batchMode = true
            }

            // The shared factory is prepared for this article and batch mode before the intent
            // exists, since onCreate builds its provider from this factory.
            NewsArticlesSwiperContentProviderFactoryHolder.updateFactoryForArticles(activity, batchMode, article.uuid())

            val intent = Intent(activity, NewsArticleActivity::class.java)
            intent.putExtra(SOURCE_ARTICLE_ID, article.uuid().toString())
            // configuration may be null here, but onCreate's checkNotNull then stops the activity
            // from starting.
            intent.putExtra(KEY_NEWS_DISPLAY_CONFIGURATION, configuration)
            intent.putExtra(NAVIGATION_SOURCE, navigationSource)
            intent.putExtra(KEY_LOCAL_AD_SLOT_IDENTIFIER, localAdSlotIdentifier)
            intent.putExtra(UPDATE_FRONT_TAB, updateFrontTab)
            intent.putExtra(GROUP_ID, groupId)
            intent.putExtra(MODAL, modal)
            intent.putExtra(FORCED_BACK_TITLE, forcedBackTitle)

            userProfile.appConfig?.newsConfig?.articlesLinkIdExtractorJs?.let {
                intent.putExtra(ARTICLES_LINK_ID_EXTRACTOR_JS, it)
            }

            // Entitlements are stored as a string array, which onCreate reads back with
            // getStringArrayExtra.
            newsAccess.accessEntitlements?.let {
                intent.putExtra(ACCESS_ENTITLEMENTS, it.toTypedArray())
            }

            return intent
        }

        @JvmStatic
        fun startActivity(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            configuration: NewsArticlesDisplayConfiguration?,
            localAdSlotIdentifier: String?,
            localeContext: LocaleContext,
            callbacks: SignInCallbacks?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            batchMode: Boolean = false,
            updateFrontTab: Boolean = true,
            modal: Boolean = false,
            forcedBackTitle: String? = null,
        ): Boolean {
            // Returns true once the activity is started with the slide-up transition, false when
            // createIntent refused the article.
            val intent = createIntent(
                activity,
                newsAccess,
                userProfile,
                configuration,
                localAdSlotIdentifier,
                localeContext,
                callbacks,
                navigationSource,
                article,
                paywall,
                groupId,
                batchMode,
                updateFrontTab,
                modal,
                forcedBackTitle,
            )

            if (intent != null) {
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.m_slide_fade_in_up, fi.keskisuomalainen.areader.R.anim.m_fade_out)
                return true
            }
            return false
        }

        @JvmStatic
        fun createIntentForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            configuration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            updateFrontTab: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Intent? {
            val network = NetworkStateProvider(activity)
            // A remote article needs a connection in every case; offline the user gets a toast and
            // no intent is made.
            if (!network.isInternetConnectionAvailable) {
                Toast.makeText(
                    activity, LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                    Toast.LENGTH_LONG,
                ).show()
                return null
            }

            val intent = Intent(activity, NewsArticleActivity::class.java)
            intent.putExtra(SOURCE_ARTICLE_ID, article.uuid().toString())
            intent.putExtra(KEY_NEWS_DISPLAY_CONFIGURATION, configuration)
            intent.putExtra(NAVIGATION_SOURCE, navigationSource)
            intent.putExtra(UPDATE_FRONT_TAB, updateFrontTab)
            // Remote articles always open modal; no group id or ad slot extras are added, so
            // onCreate reads them as null.
            intent.putExtra(MODAL, true)

            userProfile.appConfig?.newsConfig?.articlesLinkIdExtractorJs?.let {
                intent.putExtra(ARTICLES_LINK_ID_EXTRACTOR_JS, it)
            }

            accessEntitlements?.let {
                intent.putExtra(ACCESS_ENTITLEMENTS, it.toTypedArray())
            }

            return intent
        }

        @JvmStatic
        fun startActivityForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            configuration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            updateFrontTab: Boolean,
            userProfile: UserProfile,
            accessEntitlements: List<String>?,
        ): Boolean {
            val intent = createIntentForRemoteArticle(
                activity,
                article,
                configuration,
                navigationSource,
                updateFrontTab,
                userProfile,
                accessEntitlements,
            )

            if (intent != null) {
                // The factory is updated only when an intent exists, and before the activity
                // starts, so onCreate finds the remote article.
                NewsArticlesSwiperContentProviderFactoryHolder.updateFactoryForRemoteArticle(article)
                activity.startActivity(intent)
                activity.overridePendingTransition(R.anim.m_slide_fade_in_up, fi.keskisuomalainen.areader.R.anim.m_fade_out)
                return true
            }
            return false
        }

        private fun sectionNameForPageIndex(index: Int, provider: NewsFullArticlesProvider): String {
            // Used for analytics, where a missing section becomes an empty string instead of the
            // default title.
            return titleFromSection(index, provider) ?: ""
        }

        // Title of the last section starting at or before the given page
        private fun titleFromSection(index: Int, provider: NewsFullArticlesProvider): String? {
            for (currentSectionEntry in provider.sections.reversed()) {
                // A null page number becomes Int.MAX_VALUE, so that section never matches; page
                // numbers count from 1, hence index + 1: with sections at pages 1 and 5, index 6
                // gives the page-5 section and index 2 gives the page-1 section.
                val pageNumber = currentSectionEntry.pageNumber ?: Int.MAX_VALUE
                if (pageNumber <= index + 1) {
                    return currentSectionEntry.title
                }
            }
            return null
        }
    }
}
