/*
 * Shows a scrollable grid of catalog issues for one set of product tags, with a latest-issue
 * header and, when a news feed URL is configured, a headlines section above the earlier issues.
 * The companion's newInstance writes the arguments that onCreate reads back; onCreate then builds
 * the header views, adapter and loader, and onViewCreated attaches them to the RecyclerView and
 * starts loading. Data comes back through two callbacks: the loader calls onIssuesLoaded and the
 * news provider calls onNewsFeedUpdated. Both lead to displayIssues, which pushes the list into
 * the adapter. The host activity must implement IssueCallbacks and SignInCallbacks. The progress
 * receiver and the loader are started in onResume and stopped in onPause.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssueView
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer
import fi.selbenix.maggio.library.ui.view.LatestIssueViewInteractor
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.ProgressChangeHandler
import fi.selbenix.maggio.library.util.UIUtils
import java.util.UUID
import kotlin.math.min

/**
 * Implements the loader, news-feed, headline and latest-issue listener interfaces, so those
 * components call straight back into this fragment rather than through separate listener objects.
 */
class ProductsFragment : Fragment(), IssueLoader.IssueLoaderListener, IssueViewHolderProvider, LatestIssueViewInteractor.LatestIssueViewInteractionListener, TabConfigEquality, IssueViewDisplayer, NewsFeedProvider.NewsFeedUpdateListener, HeadlinesView.Listener, ScrollableFragment {
    /**
     * Read from the "productTag" argument in onCreate; matches() compares it element by element
     * and in order.
     */
    lateinit var productTags: Array<String>
        protected set
    var organizationTag: String? = null
        protected set
    /**
     * Becomes -1 when the argument is absent; it is passed as the position to onIssueSelected and
     * exposed through the position property.
     */
    var pageIndex: Int = 0
        protected set
    var groupId: String? = null
        protected set
    var newsFeedConfiguration: NewsFeedClientConfiguration? = null
        protected set
    protected lateinit var latestIssueView: LatestIssueView
        private set
    protected lateinit var latestIssueViewContainer: LatestIssueViewContainer
        private set
    protected var headlinesView: HeadlinesView? = null
        private set
    private lateinit var issuesAdapter: IssuesAdapter
    private lateinit var issuesLoader: MultiProductLoader
    protected var newsFeedProvider: NewsFeedProvider? = null
        private set
    internal var newsAccess: NewsAccess? = null
        private set
    /**
     * Becomes true in onCreate only when a news provider was created; while it is true,
     * onIssuesLoaded stores the issues but does not show them until the first news update.
     */
    private var waitForNews: Boolean = false
    private var layoutManager: DynamicColumnsGridLayoutManager? = null
    private var recyclerGridView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var broadcastManager: LocalBroadcastManager? = null
    private lateinit var userProfile: UserProfile
    private var signInCallbacks: SignInCallbacks? = null
    private var issueCallbacks: IssueCallbacks? = null
    private var lambdaRefreshController: LambdaRefreshController? = null
    /**
     * Holds the most recent list from the loader and stays null until the first load;
     * displayIssues and scrollToDisplayIssue read it.
     */
    private var issues: List<CatalogEntry>? = null

    fun onIssueClicked(view: View, issue: CatalogEntry) {
        issueSelectedCallback(issue, view.findViewById<ImageView>(R.id.m_image))
    }

    private fun issueSelectedCallback(catalogEntry: CatalogEntry, view: ImageView) {
        issueCallbacks?.onIssueSelected(catalogEntry, view, pageIndex)
    }

    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? {
        // Checks only the children currently attached to the RecyclerView, so an issue that has
        // scrolled off screen gives null, as does a missing grid.
        return recyclerGridView?.let {
            (0 until it.childCount).map { index ->
                recyclerGridView?.getChildAt(index)
            }.map { childView ->
                recyclerGridView?.getChildViewHolder(childView!!) as IssueViewHolder
            }
        }?.firstOrNull { holder -> issueId == holder.issueId }
    }

    override val position: Int
        get() = pageIndex

    /**
     * contentEquals is order-sensitive, so the same tags in a different order do not match, e.g.
     * ["a","b"] against ["b","a"].
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean = tabConfiguration.productTags.contentEquals(productTags)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val parent = activity
        // Fails fast at attach time when the activity lacks either callback interface; onDetach
        // clears both references again.
        if (parent !is IssueCallbacks) throw IllegalStateException("$parent does not implement ${IssueCallbacks::class.java}")
        issueCallbacks = parent
        if (parent !is SignInCallbacks) throw IllegalStateException("$parent does not implement ${SignInCallbacks::class.java}")
        signInCallbacks = parent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These non-null assertions require the fragment to have been built through newInstance
        // and to be attached before onCreate runs.
        val args = arguments!!
        val context = context!!
        val parent = activity!!

        // A null profile aborts creation, because headline clicks later pass userProfile to the
        // article screen.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
        productTags = args.getStringArray("productTag")!!
        organizationTag = args.getString(KEY_ORGANIZATION_TAG)
        pageIndex = args.getInt(KEY_POSITION, -1)
        groupId = args.getString("group_id", null)
        newsFeedConfiguration = args.getParcelable(KEY_NEWS_FEED_CONFIGURATION)

        val latestIssueViewInteractor = LatestIssueViewInteractor(context)
        latestIssueViewInteractor.setInteractionListener(this)
        latestIssueView = LatestIssueView(context, latestIssueViewInteractor)

        val previousIssuesHeaderView = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
        val previousIssuesText = previousIssuesHeaderView.findViewById<TextView>(R.id.m_group_separator_text)
        previousIssuesText.text = localeContext.getString(R.string.ui_previous_issues_title)

        val feedUrl = newsFeedConfiguration?.url
        // Falls back to true when there is no configuration or no value, giving full article
        // access.
        val freeFullArticleAccess = newsFeedConfiguration?.freeFullArticleAccess ?: true
        val newsHeader: View?
        if (feedUrl != null) {
            headlinesView = HeadlinesView(context)
            headlinesView!!.setListener(this)
            newsHeader = View.inflate(context, R.layout.m_recycler_grid_group_separator, null)
            val newsText = newsHeader.findViewById<TextView>(R.id.m_group_separator_text)
            newsText.text = localeContext.getString(R.string.ui_latest_issues_news_title)
            newsAccess = NewsAccess(freeFullArticleAccess, productTags, MultiEntitlementsProviderHolder.multiEntitlementsProvider, newsFeedConfiguration?.accessEntitlementsList)
            // The factory may be absent, leaving the provider null; waitForNews is then false, so
            // issues are shown as soon as they load.
            newsFeedProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedUrl, newsFeedConfiguration?.mergeConfig)
            NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(feedUrl)?.let {
                headlinesView!!.setImageLoaderFactory(it)
            }
            newsFeedProvider?.addListener(this)
            // With a provider, issues are displayed only after the first news feed update
            waitForNews = newsFeedProvider != null
        } else {
            newsHeader = null
        }

        latestIssueViewContainer = LatestIssueViewContainer(context, latestIssueView, previousIssuesHeaderView, headlinesView, newsHeader)

        // Progress broadcasts received by progressChangeReceiver go on to the latest-issue
        // interactor, which owns the header's progress display.
        progressChangeReceiver.simpleListener = latestIssueViewInteractor

        // Grid cells call onIssueClicked, which takes the cover ImageView from the clicked cell
        // and passes it with the entry to the activity.
        issuesAdapter = IssuesAdapter(context, latestIssueViewContainer, false, ::onIssueClicked)
        issuesLoader = MultiProductLoader(productTags, organizationTag)
        issuesLoader.setListener(this)
        broadcastManager = LocalBroadcastManager.getInstance(parent)

        // super.onCreate runs last, after every lateinit field the later lifecycle methods use has
        // been assigned.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.m_fragment_issues_recycler_grid, container, false)
    }

    override fun onDestroy() {
        // Balances the addListener call in onCreate, so the provider stops calling back into a
        // destroyed fragment.
        newsFeedProvider?.removeListener(this)
        latestIssueView.mInteractor.onDestroy()
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        issueCallbacks = null
        signInCallbacks = null
    }

    override fun onHeadlineClicked(position: Int) {
        // Opens an article only when the activity, the access object, the configuration and the
        // provider's last successful update are all present; otherwise the click does nothing.
        activity?.let { activity ->
            newsAccess?.let { access ->
                newsFeedConfiguration?.let { configuration ->
                    newsFeedProvider?.lastSuccessfulUpdate?.articles?.get(position)?.let { article ->
                        NewsArticleActivity.startActivity(activity, access, userProfile, configuration.articlesDisplayConfiguration, configuration.adSlotIdentifier, localeContext, signInCallbacks, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, article, newsPaywall, groupId)
                    }
                }
            }
        }
    }

    /**
     * The loader can deliver more than once; each delivery replaces the stored list.
     */
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues
        if (!waitForNews) {
            displayIssues()
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // Runs only when a headlines view exists. A null feed is treated as an empty array, so the
        // section is hidden, e.g. a feed with zero articles hides the headlines.
        headlinesView?.apply {
            setArticles(feed?.articles ?: arrayOf())
            val shouldDisplay = feed?.articles?.isNotEmpty() ?: false
            latestIssueViewContainer.setHeadlinesVisible(shouldDisplay)

            // The first news update releases issues that arrived while waiting; later updates
            // leave waitForNews false and do not redisplay them.
            if (waitForNews) {
                waitForNews = false
                displayIssues()
            }
        }
    }

    override fun onOpenUrl(url: String) {
        context?.let {
            CommonIntentLauncher.openUrl(url, it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so progress broadcasts are received only while
        // the fragment is resumed.
        broadcastManager?.unregisterReceiver(progressChangeReceiver)
        issuesLoader.pause()
    }

    override fun onReadOrDownloadIssue(catalogEntry: CatalogEntry) {
        issueSelectedCallback(catalogEntry, latestIssueView.findViewById<ImageView>(R.id.m_image))
    }

    override fun onResume() {
        super.onResume()
        broadcastManager?.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        issuesLoader.resume()
        // Each resume reloads the issues and refreshes news access, picking up changes made while
        // the fragment was paused.
        issuesLoader.refresh()
        newsAccess?.refresh()
    }

    override fun onShowDetail(catalogEntry: CatalogEntry) {
        issueSelectedCallback(catalogEntry, latestIssueView.findViewById<ImageView>(R.id.m_image))
    }

    override fun onSignIn(product: CatalogEntry?) {
        product?.let {
            signInCallbacks?.onSignIn(it)
        }
    }

    override fun onCoverClick(catalogEntry: CatalogEntry?) {
        // A null entry returns before any lookup, so nothing is selected.
        issueSelectedCallback(catalogEntry ?: return, latestIssueView.findViewById<ImageView>(R.id.m_image))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context

        context?.let { context ->
            val gridView = requireView().findViewById<RecyclerView>(fi.selbenix.maggio.library.standalone.R.id.m_recycler_grid)
            // Pull-to-refresh starts a library issue sync when there is a connection; when there
            // is none, the fallback lambda turns the spinner off so it does not keep spinning.
            lambdaRefreshController = LambdaRefreshController(requireView().findViewById(fi.selbenix.maggio.library.standalone.R.id.m_issues_refresh_container), { runIfInternet(context, run = { LibrarySyncHolder.librarySync().syncIssues() }) { requireView().findViewById<SwipeRefreshLayout>(fi.selbenix.maggio.library.standalone.R.id.m_issues_refresh_container)?.isRefreshing = false } })
            gridView.addItemDecoration(SingleProductGridMarginDecoration(context))
            gridView.adapter = issuesAdapter
            recyclerGridView = gridView
            emptyText = requireView().findViewById(android.R.id.empty)
            emptyText?.text = localeContext.getString(R.string.ui_issues_empty_text)
            layoutManager = DynamicColumnsGridLayoutManager(context).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // The latest-issue header spans every column and each issue takes one
                        // column; it falls back to 1 when the layout manager is not yet set.
                        return if (issuesAdapter.isLatestIssueView(position)) layoutManager?.spanCount ?: 1 else 1
                    }
                }
            }
            recyclerGridView!!.layoutManager = layoutManager
            issuesLoader.refresh()
            // A visible page fetches the feed now, while a hidden one only preloads it;
            // setUserVisibleHint starts the full update when the page becomes visible.
            if (userVisibleHint) {
                newsFeedProvider?.update()
            } else {
                newsFeedProvider?.preload()
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(recyclerGridView)
    }

    override fun scrollToDisplayIssue(uuid: String) {
        // Scrolls to the index in the issues list of each matching guid, so with duplicates the
        // last match is where it ends up; it does nothing before the first load.
        issues?.forEachIndexed { i, e ->
            if (e.guid == uuid) {
                recyclerGridView?.scrollToPosition(i)
            }
        }
    }

    private fun displayIssues() {
        val localIssues = issues

        // The empty text shows for both null and empty lists, but only a null list returns early;
        // an empty list still reaches the adapter and clears it.
        if (localIssues.isNullOrEmpty()) {
            emptyText?.visibility = View.VISIBLE
        } else {
            emptyText?.visibility = View.GONE
        }

        if (localIssues == null) {
            return
        }

        // A detached fragment has no context, so the adapter is not updated.
        val context = context ?: return
        val maxColumnWidth = calculateMaximumColumnWidth(context, localIssues)
        layoutManager?.setMaxColumnWidth(maxColumnWidth)
        issuesAdapter.setIssues(localIssues)
    }

    /**
     * Assigned in the init block from LocaleContextHolder; onCreate and onViewCreated use it for
     * every displayed string.
     */
    protected val localeContext: LocaleContext

    /**
     * Created in init with this fragment; onCreate sets its simpleListener, and onResume and
     * onPause register and unregister it.
     */
    protected val progressChangeReceiver: ProgressChangeHandler

    /**
     * May be null; it is passed unchanged to the article screen when a headline is opened.
     */
    protected val newsPaywall: NewsPaywall?
    companion object {
        const val KEY_POSITION = "position"
        const val KEY_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        const val KEY_PRODUCT_TAG = "productTag"
        const val KEY_ORGANIZATION_TAG = "organizationTag"
        // Caps how many issues calculateMaximumColumnWidth averages over.
        const val MAX_NUM_ISSUES = 24

        @JvmStatic
        fun newInstance(productTags: Array<String>, organizationTag: String?, position: Int, newsFeedConfiguration: NewsFeedClientConfiguration?, groupId: String): ProductsFragment {
            val arguments = Bundle()
            arguments.putStringArray(KEY_PRODUCT_TAG, productTags)
            arguments.putString(KEY_ORGANIZATION_TAG, organizationTag)
            arguments.putInt(KEY_POSITION, position)
            arguments.putParcelable(KEY_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            arguments.putString("group_id", groupId)
            val fragment = ProductsFragment()
            fragment.arguments = arguments
            return fragment
        }

        @JvmStatic
        fun calculateMaximumColumnWidth(context: Context, issues: List<CatalogEntry>): Int {
            // Adds up the thumbnail widths of at most the first 24 issues, treating an entry
            // without a cover size as IntSize(0, 0).
            val maximumWidth = issues.take(MAX_NUM_ISSUES).fold(0, { acc, catalogEntry ->
                val coverImageSize = catalogEntry.coverImageSize ?: IntSize(0, 0)
                acc + ImageLoading.maximumSizeForCoverThumbnail(context, coverImageSize).width
            })
            // Gives the average width, e.g. widths 100, 120 and 140 give 360 / 3 = 120. For an
            // empty list it gives 0f / 0, which is NaN, and toInt() turns that into 0.
            return (maximumWidth.toFloat() / min(MAX_NUM_ISSUES, issues.size)).toInt()
        }
    }
    /**
     * Runs when the fragment is constructed, before onCreate, so these three values are ready when
     * the lifecycle methods first use them.
     */
    init {
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        progressChangeReceiver = ProgressChangeHandler(this)
        newsPaywall = NewsPaywallHolder.paywall
    }
}
