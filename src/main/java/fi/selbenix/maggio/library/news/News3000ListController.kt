/*
 * Lays out a news feed as a vertical scroll view made of rows, each row a horizontally scrolling
 * News3000RowScrollViewController whose item views and frames come from a weakly held delegate,
 * the layout view provider built in init. Feed updates, display metrics and the selected layout
 * specification are combined into one stream that starts a FeedStylingController load; that
 * controller's outputs drive image precaching, view model updates and the positioned items used to
 * map screen indexes to articles. While scrolling, rows entering the padded visible area get a row
 * controller from a reuse pool and rows leaving it give theirs back. Taps on the content view are
 * routed to the delegate as points in row coordinates, and visible articles are published after a
 * 300 ms debounce.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.MutableLayoutPoint
import fi.selbenix.maggio.library.n3k.Size
import fi.selbenix.maggio.library.n3k.ViewInfo
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.n3k.setFrame
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Maybe
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class News3000ListController(
    private val activity: Activity,
    private val newsAccess: NewsAccess,
    private val userProfile: UserProfile,
    private val feedConfiguration: NewsFeedClientConfiguration,
    private val groupId: String?,
    id: String,
    private val view: View,
    private val feedUrl: String?,
    private val forcedBackTitle: String? = null,
    private val precacheImages: Boolean = true,
    private val articleOpener: ((NewsArticle) -> Unit)? = null,
    private val requestFeedRefresh: () -> Unit,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
) : SwipeRefreshLayout.OnRefreshListener, News3000RowScrollViewController.News3000RowScrollViewControllerDelegate {
    /**
     * Source of row layout and item views; the row controllers reach it through this class's own
     * delegate methods further down.
     */
    interface News3000ListControllerDelegate {
        /**
         * Outer list is rows and inner list is the items of that row; each row's union becomes its
         * entry in rowFrames.
         */
        fun itemFrames(controller: News3000ListController): List<List<LayoutRect>>
        fun viewAt(index: NewsListIndex, controller: News3000ListController): NewsItemView
        fun releaseView(view: NewsItemView, controller: News3000ListController)
        fun didSelectItem(point: LayoutPoint, controller: News3000ListController): Boolean
    }

    /**
     * Cleared after the first tap the delegate handles and by onPause, so later taps are ignored
     * until onResume sets it again.
     */
    private var listenToTaps = true
    private val externalUrlOpenPublisher = PublishSubject.create<URL>()
    val externalUrlOpenObservable: Observable<URL> = externalUrlOpenPublisher
    /**
     * These view references are nullable because onDestroyView drops them, and every use goes
     * through a safe call.
     */
    private var scrollView: NestedScrollView? = view.findViewById(R.id.m_n3k_content_scroll_view)
    private var contentView: TouchInterceptorFrameLayout? = view.findViewById(R.id.m_n3k_content_view)
    private var progressBar: ProgressBar? = view.findViewById(R.id.m_news_progressbar)
    private var loadingFailedView: TextView? = view.findViewById(R.id.m_news_loading_failed)
    private var newsListContainer: SwipeRefreshLayout? = view.findViewById(R.id.m_news_list_refresh_container)
    private val disposeBag = CompositeDisposable()
    private val cpuPoolExecutor: Executor = ExecutorPool.cpuPoolExecutor
    private val feedStylingController: FeedStylingController? =
        FeedStylingControllerHolder.getFeedStylingController(id)
    private var layoutViewProvider: News3000LayoutViewProvider? = null
    /**
     * Set in init to layoutViewProvider, which the field above holds strongly, so the weak
     * reference stays valid while this controller lives; it is empty when there is no styling
     * controller.
     */
    private var delegate = WeakReference<News3000ListControllerDelegate?>(null)
    private var feed: NewsFeed? = null
    private var imageCacher: News3000ImageCacher? = null
    /**
     * Filled from the styling controller, indexed by row then item, and read only by
     * articlesForIndexes.
     */
    private var positionedItems: List<List<ListPositionedItem>> = emptyList()

    /**
     * Item frames per row as returned by the delegate in reloadItems; rowFrames holds one union
     * rect per row, in layout points.
     */
    private var frames: List<List<LayoutRect>> = emptyList()
    private var rowFrames: List<LayoutRect> = emptyList()
    /**
     * Row index to the row controller currently on screen; the key set is what the scroll listener
     * compares with the visible rows.
     */
    private val rowViewControllers = mutableMapOf<Int, News3000RowScrollViewController>()
    /**
     * Detached row controllers kept for reuse by dequeueRowScroller instead of building new ones.
     */
    private val unusedRowViewControllers = mutableListOf<News3000RowScrollViewController>()

    private val displayInfoPublishSubject = PublishSubject.create<DisplayInfo>()
    private val newsFeedPublishSubject = PublishSubject.create<NewsFeed>()
    private val appConfigPublishSubject = PublishSubject.create<AppConfig>()
    val delayHandler = Handler(Looper.getMainLooper())
    /**
     * One complete set of inputs for a styling load: display rect, density, text scale, feed and
     * layout specification.
     */
    private data class N3KSourceData(val rect: LayoutRect, val density: Double, val textScale: Double, val feed: NewsFeed, val news3000Config: LayoutSpecification)
    /**
     * combineLatest emits nothing until each of the three sources has emitted at least once, then
     * emits again whenever any of them changes.
     */
    private val combinedNewsObservable: Observable<N3KSourceData> =
        Observable.combineLatest(
            displayInfoPublishSubject,
            newsFeedPublishSubject,
            ConfigSelectorHolder.specObservable
        ) { displayInfo: DisplayInfo, feed: NewsFeed, selection: ConfigSelector.Selection ->
            Triple(
                displayInfo,
                feed,
                selection
            )
        }.flatMapMaybe { info ->
            val n3kSelection = info.third
            val spec = n3kSelection.specification
            if (spec != null) {
                val clipboard = info.first
                val feed = info.second
                Maybe.just(
                    N3KSourceData(
                        rect = clipboard.rect,
                        density = clipboard.density,
                        textScale = clipboard.textScale,
                        feed = feed,
                        news3000Config = spec
                    )
                )
            } else {
                // With no specification this combination is dropped, so no load starts until a
                // selection with a specification arrives.
                Maybe.never()
            }
        }

    /**
     * Receives sets of visible row indexes; the pipeline at the end of init turns them into
     * visible articles.
     */
    private val visibleIndexesOnScrollingChangedPublisher = PublishSubject.create<Set<Int>>()
    private val visibleNewsArticlesPublisher = PublishSubject.create<Collection<NewsArticle>>()
    val visibleNewsArticlesObservable: Observable<Collection<NewsArticle>> = visibleNewsArticlesPublisher
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    /**
     * The subscription to combinedNewsObservable must exist before display info is published
     * below, because a PublishSubject only delivers to current subscribers and replays nothing.
     */
    init {
        val backgroundColor = Color.WHITE
        val displayMetrics = view.resources.displayMetrics
        val displayHeight = displayMetrics.heightPixels
        val displayWidth = displayMetrics.widthPixels
        val displayDensity = displayMetrics.density
        val scaledDensity = displayMetrics.scaledDensity
        // Text scale is the user font factor; density 2.625 with scaledDensity 3.01875 gives 1.15.
        val textScale = scaledDensity / displayDensity
        // Screen bounds in dp, so a 1080 x 2340 px screen at density 2.625 becomes about 411.4 x
        // 891.4.
        val displayRect = LayoutRect(0.0, 0.0, displayWidth / displayDensity.toDouble(), displayHeight / displayDensity.toDouble())
        val screenSize = Size(displayWidth.toDouble(), displayHeight.toDouble())
        val screenScale = Helpers.getDisplayDpiScaleCeiled(activity)
        val urlMaker = News3000ImageURLMaker(
            screenSize = screenSize,
            screenScale = screenScale
        )
        // Without precaching imageCacher stays null, and the delayed cacheImages call below does
        // nothing.
        if (precacheImages) {
            imageCacher = News3000ImageCacher(urlMaker) {
                PicassoCacheWarmer.precacheImages(it)
            }
        }
        feedStylingController?.let {
            layoutViewProvider = News3000LayoutViewProvider(
                view.context,
                imageURLMaker = urlMaker,
                feedStylingController = it,
                listController = this,
                articleTapHandler = { article -> onArticleClick(article) },
                bannerAdViewProvider = bannerAdViewProvider,
            )
            // Image precaching waits two seconds on the main looper before it starts.
            it.imagesObservable.subscribeBy { images ->
                delayHandler.postDelayed({ imageCacher?.cacheImages(images) }, 2000)
            }.disposeIn(disposeBag)
            // Without a layout pass the view model is still moved to loaded for the current feed,
            // on the UI thread.
            it.skipLayoutObservable.subscribeBy {
                UiThreadExecutor.execute { setViewModel(ViewModel.newLoadedViewModel(feed)) }
            }.disposeIn(disposeBag)
            it.positionedArticles.subscribeBy { positioned ->
                positionedItems = positioned
            }.disposeIn(disposeBag)
        }
        layoutViewProvider?.let { delegate = WeakReference(it) }
        contentView?.setBackgroundColor(backgroundColor)

        // Diffs the padded visible rows against the rows that have controllers: with rows {0,1,2}
        // shown and [1,2,3] visible, row 0 is recycled and row 3 added.
        scrollView?.setOnScrollChangeListener { _, _, _, _, _ ->
            val visibleRows = getVisibleRows()
            val currentRows = rowViewControllers.keys
            val rowsToRemove = currentRows.subtract(visibleRows)
            val rowsToAdd = visibleRows.subtract(currentRows)
            this.recycleRowScrollers(rowsToRemove)
            rowsToAdd.forEach { displayRowScroller(it) }
            // Visible articles are only republished when the set of rows actually changed, not on
            // every scroll pixel.
            if (rowsToRemove.isNotEmpty() || rowsToAdd.isNotEmpty()) {
                postVisibleIndexesAfterVisibleRowsChanged()
            }
        }

        newsListContainer?.setOnRefreshListener(this)

        contentView?.isClickable = true
        // Taps go to tapAction only while listenToTaps is set; one handled tap turns further taps
        // off.
        contentView?.tapHandler = {
            if (listenToTaps) {
                val tapHandled = tapAction(it)
                if (tapHandled) {
                    listenToTaps = false
                }
            }
        }

        // A reload runs whenever the previous width or bottom was zero, which covers the first
        // layout after the view was created with no size.
        scrollView?.addOnLayoutChangeListener { _, _, _, _, _, _, _, oldRight, oldBottom ->
            // since the scrollview loaded with zero size, manually load the first reload
            if (oldRight == 0 || oldBottom == 0) {
                reloadItems()
            }
        }

        userProfile.addAppConfigListener(object : UserProfile.AppConfigListener {
            override fun onAppConfigUpdated() {
                val appConfig = userProfile.appConfig
                appConfigPublishSubject.onNext(appConfig)
            }
        })

        // Each combined value becomes a styling load unless the specification is disabled or the
        // feed items, asset access or styling controller are missing. No scheduler is set, so the
        // load runs on whichever thread emitted the latest input.
        combinedNewsObservable
            .subscribeBy { data ->
                if (!data.news3000Config.enable) {
                    return@subscribeBy
                }
                val items = data.feed.items ?: return@subscribeBy
                val news3000Config = data.news3000Config
                val assetPacks = AssetPackHolder.cachingAssetAccess ?: return@subscribeBy
                val colorMode = ColorMode.LIGHT
                val viewInfo = ViewInfo(colorMode = colorMode, scale = data.density, bounds = data.rect)
                val textScale = data.textScale
                val feedStylingController = feedStylingController ?: return@subscribeBy
                feedStylingController.load(
                    items = items,
                    spec = news3000Config,
                    assetAccess = assetPacks,
                    textScale = textScale,
                    viewInfo = viewInfo,
                    logContext = mapOf("feedURL" to (feedUrl ?: ""))
                )
            }.disposeIn(disposeBag)

        // DisplayInfo is used for n3k sizing
        val displayInfo = DisplayInfo(
            rect = displayRect,
            density = displayDensity.toDouble(),
            textScale = textScale.toDouble()
        )
        // The styling controller gets the same light-mode view info right away, before the
        // combined stream has emitted.
        feedStylingController?.setNewViewInfo(ViewInfo(colorMode = ColorMode.LIGHT, scale = displayInfo.density, bounds = displayInfo.rect))
        // Display info, and any installed app config, are published off the main thread on the CPU
        // pool.
        cpuPoolExecutor.execute {
            val installedConfig = userProfile.appConfig
            if (installedConfig != null) {
                appConfigPublishSubject.onNext(installedConfig)
            }
            displayInfoPublishSubject.onNext(displayInfo)
        }
        // Waits until 300 ms pass with no new row set, drops a set equal to the previous one, then
        // maps rows to item indexes and on to articles.
        visibleIndexesOnScrollingChangedPublisher
            .debounce(300, TimeUnit.MILLISECONDS)
            .distinctUntilChanged()
            .map { indexes ->
                visibleIndexesOnRows(indexes)
            }.map(::articlesForIndexes)
            .subscribe(visibleNewsArticlesPublisher)
    }

    fun setBackgroundColor(color: Int) {
        scrollView?.setBackgroundColor(color)
        contentView?.setBackgroundColor(color)
    }

    fun scrollToTop() {
        scrollView?.scrollTo(0, 0)
    }

    fun cancelRefreshing() {
        newsListContainer?.isRefreshing = false
    }

    /**
     * Views are dropped and subscriptions cleared; the controller object itself is not finished
     * and its fields keep their values.
     */
    fun onDestroyView() {
        scrollView = null
        contentView = null
        progressBar = null
        loadingFailedView = null
        newsListContainer = null
        // The layout view provider also subscribes to the shared styling controller.
        layoutViewProvider?.viewDidDisappear()
        disposeBag.clear()
    }

    /**
     * A null feed is ignored, and a feed equal to the current one changes nothing, so repeat
     * deliveries do not restart a load.
     */
    fun onFeedUpdated(newFeed: NewsFeed?) {
        val oldFeed = feed
        if (newFeed == null) {
            return;
        }
        if (oldFeed == null || oldFeed != newFeed) {
            feed = newFeed
            // The refresh spinner shows until the styling controller finishes or skips layout and
            // the view model changes again.
            setViewModel(ViewModel.newRefreshingViewModel(newFeed))
            // Emitting on the CPU pool keeps the combined stream and the styling load it starts
            // off the caller's thread.
            cpuPoolExecutor.execute { newsFeedPublishSubject.onNext(newFeed) }
            val ads = newFeed.bannerAds
            if (ads != null) {
                bannerAdViewProvider?.preloadAds(ads.toList())
            }
        }
    }

    fun onPause() {
        listenToTaps = false
    }

    override fun onRefresh() {
        requestFeedRefresh()
    }

    fun onResume() {
        listenToTaps = true
    }

    /**
     * Runs on the UI thread because reloadItems asserts the main thread; visible articles are
     * republished after the rows are rebuilt.
     */
    fun reload() {
        UiThreadExecutor.execute {
            setViewModel(ViewModel.newLoadedViewModel(feed))
            reloadItems()
            postVisibleIndexesAfterVisibleRowsChanged()
        }
    }

    fun viewDidAppear() {
        layoutViewProvider?.viewDidAppear()
    }

    fun viewDidDisappear() {
        layoutViewProvider?.viewDidDisappear()
    }

    /**
     * Rows without a controller are skipped, so only rows actually on screen contribute indexes.
     */
    private fun visibleIndexesOnRows(rows: Set<Int>): Set<NewsListIndex> {
        val indexes = mutableSetOf<NewsListIndex>()
        rows.forEach { row ->
            val scroller = rowViewControllers[row]
            if (scroller != null) {
                scroller.getVisibleIndexes().forEach {
                    indexes.add(NewsListIndex(row, it))
                }
            }
        }
        return indexes
    }

    /**
     * getOrNull drops any index outside positionedItems, so a layout that lags behind the frames
     * gives fewer articles instead of an exception.
     */
    private fun articlesForIndexes(indexes: Collection<NewsListIndex>): List<NewsArticle> {
        return indexes.mapNotNull { idx ->
            positionedItems.getOrNull(idx.row)?.getOrNull(idx.item)?.article?.articleItem?.articleInfo?.article
        }
    }

    /**
     * Takes the most recently recycled controller first and builds a new one only when the pool is
     * empty.
     */
    private fun dequeueRowScroller(): News3000RowScrollViewController {
        val recycled = unusedRowViewControllers.removeLastOrNull()
        return recycled ?: News3000RowScrollViewController(this.view.context)
    }

    /**
     * rowIndex must be valid for both frames and rowFrames, which reloadItems builds with the same
     * length.
     */
    private fun displayRowScroller(rowIndex: Int) {
        val frames = this.frames[rowIndex]
        val scroller = dequeueRowScroller()
        scroller.setRowData(frames, rowIndex)
        scroller.delegate = WeakReference(this)
        rowViewControllers[rowIndex] = scroller

        addChild(scroller)

        val scrollerFrame = rowFrames[rowIndex]
        // The row spans the full view width in points at the row's y, and its items scroll
        // horizontally inside it.
        scroller.scrollView.setFrame(
            x = 0.0,
            y = scrollerFrame.y,
            width = view.width.toDouble().pxToPoints(),
            height = scrollerFrame.height
        )
        scroller.reloadItems()
    }

    /**
     * Rows get controllers with a 10% margin so they are ready slightly before they scroll into
     * view.
     */
    private fun getVisibleRows(): List<Int> {
        return visibleRowsWithExtraHeightRatio(0.1)
    }

    private fun addChild(controller: News3000RowScrollViewController) {
        contentView?.addView(controller.scrollView)
    }

    /**
     * One rect reused for each row while checking visibility, to avoid an allocation per row per
     * scroll event.
     */
    private var rowFrame = Rect()

    /**
     * With height 2000 px, ratio 0.1 and scrollY 500 the inset is 200, so the area runs from 300
     * to 2900: one inset above and two below. Row frames are converted to pixels before the
     * intersection test.
     */
    private fun visibleRowsWithExtraHeightRatio(ratio: Double): List<Int> {
        val scrollView = scrollView ?: return listOf()
        val width = scrollView.measuredWidth
        val height = scrollView.measuredHeight
        val yOffset = scrollView.scrollY
        var yInset = (height * ratio).toInt()
        val visibleArea = Rect(0, yOffset - yInset, width, yOffset + height + yInset * 2)
        val visibleRows = mutableListOf<Int>()
        rowFrames.forEachIndexed { i, f ->
            f.toAndroidRectInPixels(rowFrame)
            if (visibleArea.intersects(rowFrame.left, rowFrame.top, rowFrame.right, rowFrame.bottom)) {
                visibleRows.add(i)
            }
        }
        return visibleRows
    }

    /**
     * Ratio 0 limits this to rows actually inside the viewport, unlike the padded rows that get
     * controllers.
     */
    private fun postVisibleIndexesAfterVisibleRowsChanged() {
        val visibleRows = visibleRowsWithExtraHeightRatio(0.0)
        visibleIndexesOnScrollingChangedPublisher.onNext(visibleRows.toSet())
    }

    private fun removeAllViews() {
        val rows = rowViewControllers.keys
        // The keys are copied into an array first because recycleRowScroller removes entries from
        // the same map.
        rows.toIntArray().forEach { this.recycleRowScroller(it) }
    }

    /**
     * A row with no controller is only logged; otherwise the controller is detached, reset and
     * returned to the pool.
     */
    private fun recycleRowScroller(rowIndex: Int) {
        val recycledScroller = rowViewControllers[rowIndex]
        if (recycledScroller != null) {
            recycledScroller.removeFromParent()
            recycledScroller.prepareForReuse()
            rowViewControllers.remove(rowIndex)
            unusedRowViewControllers.add(recycledScroller)
        } else {
            Log.error("No scroller found at $rowIndex")
        }
    }

    fun setViewModel(viewModel: ViewModel) {
        // The progress bar is always hidden; loading is shown only through the swipe refresh
        // spinner.
        progressBar?.visibility = View.INVISIBLE
        loadingFailedView?.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer?.isRefreshing = viewModel.isProgressBarVisible || viewModel.isRefreshing
    }

    private fun recycleRowScrollers(rows: Set<Int>) {
        rows.forEach { this.recycleRowScroller(it) }
    }

    /**
     * Must run on the main thread because it adds and removes views.
     */
    private fun reloadItems() {
        Assertions.assertMainThread()

        removeAllViews()
        // With no delegate there are no frames, so the list stays empty.
        frames = delegate.get()?.itemFrames(this) ?: listOf()
        rowFrames = frames.map { frames ->
            if (frames.isEmpty()) {
                LayoutRect.zero
            } else {
                frames.reduce { acc, rect -> acc.union(rect) }
            }
        }
        // With no rows the content height keeps its previous value.
        if (rowFrames.isEmpty()) {
            return;
        }
        val totalFrame = rowFrames.reduce { acc, frame -> acc.union(frame) }
        // The content view height becomes the bottom of the union of all rows, converted from
        // points to pixels, so the scroll view can reach the last row.
        this.contentView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, totalFrame.maxY.dpToPixels().toInt())

        val rowsToAdd = getVisibleRows()
        rowsToAdd.forEach { rowIndex: Int ->
            this.displayRowScroller(rowIndex)
        }
    }

    /**
     * An external browser URL wins: it is only published and reported as handled. Otherwise a
     * custom opener is used if given, else the article activity is started and its result
     * returned.
     */
    private fun onArticleClick(article: NewsArticle): Boolean {
        val externalUrl = article.externalBrowserUrl
        if (externalUrl != null) {
            externalUrlOpenPublisher.onNext(externalUrl)
            return true
        }

        if (articleOpener != null) {
            articleOpener.invoke(article)
        } else {
           return NewsArticleActivity.startActivity(
                activity = activity,
                newsAccess = newsAccess,
                userProfile = userProfile,
                configuration = feedConfiguration.articlesDisplayConfiguration,
                localAdSlotIdentifier = feedConfiguration.adSlotIdentifier,
                localeContext = localeContext,
                callbacks = null,
                navigationSource = PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                article = article,
                paywall = newsPaywall,
                groupId = groupId,
                forcedBackTitle = forcedBackTitle,
            )
        }
        return true
    }

    /**
     * Only a finger lift counts; other actions and null events leave taps enabled.
     */
    private fun tapAction(event: MotionEvent?): Boolean {
        if (event == null || event.action != MotionEvent.ACTION_UP) {
            return false;
        }
        val x = event.x
        val y = event.y
        // The touch is matched against each row's pixel rect, and the first row containing it is
        // used.
        val index = rowFrames.indexOfFirst {
            val rect = it.toAndroidRectInPixels()
            rect.contains(x.toInt(), y.toInt())
        }
        // Find if there is a row at the clicked point
        if (index == -1) {
            return false
        }

        // Find if we have a controller attached to the row
        val scroller = rowViewControllers[index]
        if (scroller != null) {
            // The point is converted to layout points and shifted by the row's horizontal scroll
            // so it lands in that row's content coordinates; y stays in list coordinates.
            val localPoint = MutableLayoutPoint(x.pxToPoints(), y.pxToPoints())
                .moving(
                    dx = scroller.scrollView.scrollX.toDouble().pxToPoints(),
                    dy = 0.0
                )
            // A missing delegate counts as not handled, so taps stay enabled.
            return delegate.get()?.didSelectItem(localPoint, this) ?: false
        }
        return false;
    }

    /**
     * Called by a row controller; its item index is paired with the row's index, and a missing
     * delegate is an error here.
     */
    override fun viewAt(index: Int, rowViewController: News3000RowScrollViewController): NewsItemView {
        val d = delegate.get() ?: throw IllegalStateException("Delegate was nil but received a delegate call from a row")
        return d.viewAt(NewsListIndex(rowViewController.rowIndex, index), this)
    }

    /**
     * Unlike viewAt, a missing delegate makes this a silent no-op.
     */
    override fun releaseView(view: NewsItemView, rowViewController: News3000RowScrollViewController) {
        val delegate = delegate?.get()
        delegate?.releaseView(view, this)
    }

    /**
     * The row controller's index must be within frames, so it is valid only after reloadItems has
     * built frames for that row.
     */
    override fun itemFrames(rowViewController: News3000RowScrollViewController): List<LayoutRect> {
        return frames[rowViewController.rowIndex]
    }

    /**
     * Screen bounds in dp together with density and text scale, used to size the layout.
     */
    data class DisplayInfo(val rect: LayoutRect, val density: Double, val textScale: Double)
}
