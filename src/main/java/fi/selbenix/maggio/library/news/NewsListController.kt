/*
 * Binds a swipe-to-refresh news grid to its view model, lays it out in one or several columns from
 * the list display configuration, and routes article taps either to an external URL stream or to
 * the article screen. Construction finds the views and wires adapter, layout manager, span lookup
 * and spacing decoration around one shared layouter. Setting isActive feeds a subject that,
 * combined with the adapter's visible-view changes, drives the impression beacon pipeline, and
 * onDestroyView clears that subscription. Pull-to-refresh only calls the supplied callback; the
 * caller then pushes state through setViewModel and may stop the spinner with cancelRefreshing.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListMultiColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.layouts.NewsListSpanSizeLookup
import fi.selbenix.maggio.library.news.layouts.shouldUseSingleColumnLayout
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import java.net.URL
import java.util.concurrent.TimeUnit

class NewsListController(view: View,
                         private val activity: Activity,
                         private val imageLoaderFactory: NewsFeedFrontImageLoaderFactory,
                         private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
                         private val groupId: String?,
                         private val feedConfiguration: NewsFeedClientConfiguration,
                         private val newsAccess: NewsAccess,
                         private val userProfile: UserProfile,
                         private val sectionTitle: String? = null,
                         private val impressionBeaconPoster: ImpressionBeaconPoster,
                         private val requestFeedRefresh: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    var signInCallbacks: SignInCallbacks? = null
    /**
     * Each assignment is republished, so the impression pipeline resumes when this becomes true
     * and its filter drops emissions while it is false.
     */
    var isActive: Boolean = false
        set(value) {
            field = value
            isActivePublisher.onNext(value)
        }
    private var newsListContainer: SwipeRefreshLayout
    var recyclerView: RecyclerView
    private var progressBar: ProgressBar
    private var loadingFailedView: TextView
    /**
     * Holds no value until isActive is first assigned, so combineLatest in setUpImpressionBeacons
     * emits nothing before then.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()
    val externalUrlOpenObservable: Observable<URL>
               get() = externalUrlOpenPublisher
    /**
     * Carries external browser URLs from article taps; a PublishSubject does not replay, so taps
     * made with no subscriber are lost.
     */
    private val externalUrlOpenPublisher: PublishSubject<URL> = PublishSubject.create()
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val disposeBag = CompositeDisposable()
    private val newsListAdapter: NewsListAdapter
    private val newsPaywall = NewsPaywallHolder.paywall

    init {
        newsListContainer = view.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container).apply {
            setOnRefreshListener(this@NewsListController)
        }
        val gridView = view.findViewById<RecyclerView>(R.id.m_news_grid)
        recyclerView = gridView
        progressBar = view.findViewById<ProgressBar>(R.id.m_news_progressbar)
        loadingFailedView = view.findViewById<TextView>(R.id.m_news_loading_failed).apply {
            text = localeContext.getString(R.string.ui_news_loading_failed_text)
        }
        val listConfiguration = feedConfiguration.listConfiguration
        // Construction fails with IllegalStateException when either the list configuration or its
        // display config is missing.
        val listDisplayConfig = listConfiguration?.listDisplayConfig ?: throw IllegalStateException("news list display configuration is null")
        val isSingleColumnLayout = shouldUseSingleColumnLayout(activity, listDisplayConfig)
        // Evaluated on each call by the layouter, so it reflects the grid's current measured width
        // in dp; before the grid is measured this is 0.
        val availableWidthProvider: () -> Int = { Helpers.convertPixelsToDp(activity, gridView.measuredWidth.toFloat()).toInt() }
        // This single layouter instance is shared by the adapter, layout manager, span lookup and
        // spacing decoration so they all agree on the column layout.
        val layouter: NewsListColumnLayouter = if (isSingleColumnLayout) {
            NewsListSingleColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        } else {
            NewsListMultiColumnLayouter(activity, availableWidthProvider, listDisplayConfig)
        }
        val styleFactory = NewsListCellStyleFactory(listDisplayConfig, activity)
        newsListAdapter = NewsListAdapter(activity, styleFactory, this::onArticleClick, layouter, imageLoaderFactory, bannerAdViewProvider)
        recyclerView.adapter = newsListAdapter
        val gridLayoutManager = NewsListLayoutManager(activity, layouter)
        gridLayoutManager.spanSizeLookup = NewsListSpanSizeLookup(newsListAdapter, layouter)
        recyclerView.layoutManager = gridLayoutManager
        setUpImpressionBeacons(gridLayoutManager)
        recyclerView.addItemDecoration(NewsListSpacingItemDecoration(
            layouter,
            activity.resources.getDrawable(R.drawable.m_news_small_items_divider, null)!!
        ) { viewType: Int ->
            // 13 is the FULL_WIDTH_TEXT view type
            if (viewType == 13) -1 else Color.parseColor("#ebebeb")
        })
        // In single-column mode, side padding derived from the full display width is applied to
        // both left and right only when positive, keeping the existing top and bottom padding.
        if (isSingleColumnLayout) {
            val displaySize = ImageLoading.displaySize(activity)
            val horizontalPadding = NewsListSingleColumnLayouter.paddingInPixels(activity, displaySize.width)
            if (horizontalPadding > 0) {
                recyclerView.setPadding(horizontalPadding, recyclerView.paddingTop, horizontalPadding, recyclerView.paddingBottom)
            }
        }
        view.setBackgroundColor(listDisplayConfig.listBackgroundColor)
    }

    /**
     * Articles that carry an external browser URL are published on externalUrlOpenObservable
     * instead of opening the in-app article screen, which otherwise gets the section front as
     * navigation source and sectionTitle as its back title.
     */
    private fun onArticleClick(article: NewsArticle) {
        val beacon = article.externalBrowserUrl
        if (beacon != null) {
            externalUrlOpenPublisher.onNext(beacon)
        } else {
            NewsArticleActivity.startActivity(activity, newsAccess, userProfile, feedConfiguration.articlesDisplayConfiguration, feedConfiguration.adSlotIdentifier, localeContext, signInCallbacks, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, article, newsPaywall, groupId, forcedBackTitle = sectionTitle)
        }
    }

    private fun setUpImpressionBeacons(layoutManager: NewsListLayoutManager) {
        // Seed for scan with nothing visible, so on the first emission every received article that
        // has an id counts as new.
        val visibleArticles = VisibleArticles(emptyList(), emptyList())
        // This emits only while the list is active and visible views have changed. The 300 ms
        // debounce waits for scrolling to settle before the visible range is read, on the UI
        // thread that lays the list out (mid-layout the grid has no children: NO_POSITION).
        Observable.combineLatest(isActivePublisher, newsListAdapter.visibleViewsChanged, { isActive: Boolean, _: Unit?  -> isActive })
                .filter { it }
                .debounce(300, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor))
                .map { IntRange(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition()) }
                .filter { it.first != RecyclerView.NO_POSITION && it.last != RecyclerView.NO_POSITION }
                .distinctUntilChanged()
                .map {
                    // Turns the visible position range into the ARTICLE items in it; null entries
                    // and other item types are skipped, and a null item list gives an empty
                    // result.
                    val listItems = newsListAdapter.listItems
                    listItems?.slice(it)
                            ?.filterNotNull()
                            ?.mapNotNull { item -> if (item.type == NewsListAdapter.ListItemType.ARTICLE) item.item as NewsArticle else null }
                            ?: emptyList()
                }
                // Only articles that were not visible in the previous emission are reported as new
                .scan(visibleArticles) { acc, receivedItems ->
                    val visibleArticleIds = acc.visible.mapNotNull { it.id }.toSet()
                    // Articles without an id are never reported. Example: previous visible [A, B],
                    // now [B, C], so new becomes [C]; the following map posts all beacons of the
                    // new articles in one call, with null beacon lists adding none.
                    val articles = receivedItems.filter { it.id?.let { id -> !visibleArticleIds.contains(id) } ?: false }
                    // The whole received list becomes the baseline for the next comparison, so an
                    // article that scrolls out and back in is reported again.
                    return@scan VisibleArticles(receivedItems, articles)
                }
                .map { articles ->
                    articles.new.mapTo(ArrayList()) { it.impressionBeacons ?: emptyList() }
                            .flatten()
                }.subscribeBy(onNext = impressionBeaconPoster::postToBeacons)
                .disposeIn(disposeBag)
    }

    fun cancelRefreshing() {
        // Only stops the spinner; nothing started by onRefresh is cancelled here.
        newsListContainer.isRefreshing = false
    }

    fun onDestroyView() {
        // Disposes the beacon subscription; nothing in this class subscribes again, so beacons
        // stop for this controller.
        disposeBag.clear()
    }

    /**
     * The swipe only forwards to requestFeedRefresh; the spinner stays on until setViewModel or
     * cancelRefreshing turns it off.
     */
    override fun onRefresh() {
        requestFeedRefresh()
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    fun setViewModel(viewModel: ViewModel) {
        // Hidden views use INVISIBLE and keep their layout space; the refresh spinner below
        // mirrors the same progress flag.
        progressBar.visibility = if (viewModel.isProgressBarVisible) View.VISIBLE else View.INVISIBLE
        loadingFailedView.visibility = if (viewModel.isLoadingFailedViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.visibility = if (viewModel.isGridViewVisible) View.VISIBLE else View.INVISIBLE
        newsListContainer.isRefreshing = viewModel.isProgressBarVisible
        val newsFeed = viewModel.newsFeed
        // A null feed leaves the adapter's previous content in place, so status-only updates do
        // not clear the list.
        if (newsFeed != null) {
            newsListAdapter.setContentWithResponse(newsFeed)
        }
    }
}
