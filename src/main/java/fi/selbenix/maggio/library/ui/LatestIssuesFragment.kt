/*
 * Shows one library tab with three sections: the latest issues of the main products, a section for
 * secondary products, and a news headlines card. newInstance packs the configuration into the
 * fragment's arguments, and onCreate unpacks it to build two issue loaders and, when a news feed
 * URL is configured, a news feed provider and an access object. onViewCreated binds the views,
 * applies colours and cached issue lists, then triggers loading. Loaders report back through
 * onIssuesLoaded, and the news provider reports through onNewsFeedUpdated. Loader pause and resume
 * and the progress receiver follow onPause and onResume. The host activity must implement both
 * IssueCallbacks and SignInCallbacks.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.keskisuomalainen.areader.R
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.loader.CatalogEntryUtils
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.loader.MultiProductLoader
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.view.HeadlinesView
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider
import fi.selbenix.maggio.library.ui.view.LatestIssuesView
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper
import fi.selbenix.maggio.library.util.ProgressChangeHandler

import java.util.Date
import java.util.UUID

/**
 * Implements the loader, view and news listener interfaces itself, so the fragment instance is
 * what gets registered with each loader, issue view, headlines view and the news provider.
 */
class LatestIssuesFragment
    : Fragment(), NewsFeedProvider.NewsFeedUpdateListener, HeadlinesView.Listener, IssueLoader.IssueLoaderListener, LatestIssuesView.Listener, IssueViewHolderProvider, TabConfigEquality, ScrollableFragment {
    private lateinit var userProfile: UserProfile

    private var callbacks: IssueCallbacks? = null
    private var signInCallbacks: SignInCallbacks? = null
    private var mainIssuesView: LatestIssuesView? = null
    private var secondaryIssuesView: LatestIssuesView? = null
    // Cached outside the view so that issues loaded before the view exists, or across a view
    // recreation, are reapplied in onViewCreated.
    private var mainIssues: List<CatalogEntry>? = null
    // Holds the loader result after the optional publish-date filtering in onIssuesLoaded, not the
    // raw result.
    private var secondaryIssues: List<CatalogEntry>? = null
    private var mainProductsCardView: View? = null
    private var secondaryProductsCardView: View? = null
    private lateinit var latestIssuesLoader: LatestIssuesLoader
    private lateinit var secondaryIssuesLoader: MultiProductLoader
    private lateinit var broadcastManager: LocalBroadcastManager
    private lateinit var mainProducts: Array<String>
    private var secondaryProducts: Array<String>? = null
    // Tags whose issues pass through CatalogEntryUtils.filterIssuesByTagOrDate, which happens only
    // when publishDateTimezone is also set.
    private var publishDateAdditionalSecondaryProducts: Array<String>? = null
    private var publishDateTimezone: String? = null
    // Read from the arguments with a default of -1 and passed unchanged to onIssueSelected.
    override var position = 0
    private var newsCardView: View? = null
    private var headlinesView: HeadlinesView? = null
    private var newsFeedProvider: NewsFeedProvider? = null
    private var newsAccess: NewsAccess? = null
    private val newsPaywall = NewsPaywallHolder.paywall
    private var newsFeedFrontImageLoaderFactory: NewsFeedFrontImageLoaderFactory? = null
    private var newsFeedConfiguration: NewsFeedClientConfiguration? = null
    private var scrollView: NestedScrollView? = null
    private var groupId: String? = null
    private var lambdaRefreshController: LambdaRefreshController? = null

    // Returns false for a null response, null articles or an empty article array, and true only
    // when at least one article is present.
    private fun responseContainsArticles(response: NewsFeed?): Boolean =
        response?.articles?.isNotEmpty() == true

    // True if either array has an entry; when both are null or empty, the secondary card is hidden
    // in onViewCreated.
    private fun secondaryProductsAvailable(): Boolean =
        secondaryProducts?.isNotEmpty() == true ||
                publishDateAdditionalSecondaryProducts?.isNotEmpty() == true

    // Registered with the broadcast manager only between onResume and onPause.
    private val progressChangeReceiver = ProgressChangeHandler(this)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    // Asks the main view first and falls back to the secondary view when the main view is null or
    // returns no holder for the id.
    override fun getIssueViewHolder(issueId: UUID): IssueViewHolder? =
        mainIssuesView?.getIssueViewHolder(issueId) ?: secondaryIssuesView?.getIssueViewHolder(issueId)

    // Matches any configuration whose mainProductTags is non-null, whatever the tags are.
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        tabConfiguration.mainProductTags != null

    // Checks the host activity, not the context parameter, and throws IllegalStateException naming
    // the missing interface, so a wrongly hosted fragment fails at attach time.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity !is IssueCallbacks) {
            throw IllegalStateException("$activity does not implement ${IssueCallbacks::class.java}")
        }
        if (activity !is SignInCallbacks) {
            throw IllegalStateException("$activity does not implement ${SignInCallbacks::class.java}")
        }
        callbacks = activity
        signInCallbacks = activity
    }

    // Requires arguments and the main products array (the !! operators), so the fragment must be
    // created through newInstance or it throws here.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = this.arguments!!
        userProfile = UserProfile.newInstance(this.context!!)
            ?: throw IllegalStateException("UserProfile returned null")

        mainProducts = arguments.getStringArray(ARGUMENT_MAIN_PRODUCTS)!!
        secondaryProducts = arguments.getStringArray(ARGUMENT_SECONDARY_PRODUCTS)
        publishDateAdditionalSecondaryProducts = arguments.getStringArray(
            ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS)
        publishDateTimezone = arguments.getString(ARGUMENT_PUBLISH_DATE_TIMEZONE)
        newsFeedConfiguration = arguments.getParcelable(ARGUMENT_NEWS_FEED_CONFIGURATION)
        val organizationTag = arguments.getString(ARGUMENT_ORGANIZATION_TAG)

        val baseUrl = newsFeedConfiguration?.url
        // Free full-article access defaults to true when there is no configuration or the field is
        // null.
        val freeFullArticleAccess: Boolean = newsFeedConfiguration?.freeFullArticleAccess ?: true
        // All news objects are built only when a URL is configured; without one they stay null,
        // onHeadlineClicked returns early and the news card is never shown.
        baseUrl?.let {
            val allAccessTags = arguments.getStringArray(ARGUMENT_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS)
            val multiEntitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
            newsAccess = NewsAccess(
                //Allow free access, possibly according to configurations
                freeFullArticleAccess,
                allAccessTags,
                multiEntitlementsProvider,
                accessEntitlements = newsFeedConfiguration?.accessEntitlementsList
            )
            // The factory holder may be empty, in which case the provider and image loader factory
            // stay null even with a URL.
            newsFeedProvider = NewsFeedProviderFactoryHolder
                .factory?.getNewsFeedProvider(baseUrl, newsFeedConfiguration?.mergeConfig)
            newsFeedFrontImageLoaderFactory = NewsFeedProviderFactoryHolder
                .factory?.imageLoaderFactory(baseUrl)
            newsFeedProvider?.addListener(this)
        }

        position = arguments.getInt(ARGUMENT_POSITION, -1)

        groupId = arguments.getString(ARGUMENT_GROUP_ID, null)

        latestIssuesLoader = LatestIssuesLoader(mainProducts, organizationTag)
        latestIssuesLoader.setListener(this)
        // Builds one loader over both arrays; for example, secondary ["a"] and publish-date ["b"]
        // give ["a", "b"], and two nulls give an empty array.
        secondaryIssuesLoader = MultiProductLoader(arrayOf(*secondaryProducts.orEmpty(), *publishDateAdditionalSecondaryProducts.orEmpty()), organizationTag)
        secondaryIssuesLoader.setListener(this)
        broadcastManager = LocalBroadcastManager.getInstance(activity!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.m_fragment_latest_issues, container, false)
    }

    // Removes the listener added in onCreate, so the provider holds no reference to a destroyed
    // fragment.
    override fun onDestroy() {
        newsFeedProvider?.removeListener(this)
        super.onDestroy()
    }

    override fun onDetach() {
        // Only the issue callbacks are cleared; signInCallbacks keeps its reference to the
        // activity.
        super.onDetach()
        callbacks = null
    }

    // Looks up the article at index i in the provider's last successful update and opens it; any
    // missing piece (activity, access, configuration, provider, update, article list or article)
    // makes it return without doing anything.
    override fun onHeadlineClicked(i: Int) {
        val context = activity ?: return
        val contextNewsAccess = newsAccess ?: return
        val newsConfiguration = newsFeedConfiguration ?: return
        val contextNewsFeedProvider = newsFeedProvider ?: return
        val response = contextNewsFeedProvider.lastSuccessfulUpdate ?: return
        val articles = response.articles ?: return
        val article = articles[i] ?: return
        NewsArticleActivity.startActivity(
            context,
            contextNewsAccess,
            userProfile,
            newsConfiguration.articlesDisplayConfiguration,
            newsConfiguration.adSlotIdentifier,
            localeContext,
            signInCallbacks,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            article,
            newsPaywall,
            groupId
        )
    }

    override fun onIssueClicked(issue: CatalogEntry, coverView: View) {
        callbacks?.onIssueSelected(issue, coverView, position)
    }

    // Loaders are told apart by identity: the main loader's result goes straight to the main view,
    // and any other loader's result is treated as secondary.
    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (loader === latestIssuesLoader) {
            mainIssues = issues
            mainIssuesView?.setIssues(issues)
        } else {
            // Filtering needs both the tags and the timezone, and it is evaluated against the
            // current time; if either is missing, the unfiltered list is used.
            if (publishDateAdditionalSecondaryProducts != null && publishDateTimezone != null) {
                secondaryIssues = CatalogEntryUtils.filterIssuesByTagOrDate(
                    issues,
                    publishDateAdditionalSecondaryProducts!!,
                    publishDateTimezone!!,
                    Date()
                )
            } else {
                secondaryIssues = issues
            }

            // Visibility is recomputed on every load, so a filter that leaves nothing hides the
            // card even when secondary products are configured.
            secondaryProductsCardView?.visibility = when {
                secondaryIssues?.isNotEmpty() == true -> View.VISIBLE
                else -> View.GONE
            }
            secondaryIssuesView?.setIssues(secondaryIssues)
        }
    }

    // feedPath is ignored; a null or empty response leaves the card in its current state, which
    // starts out hidden in onViewCreated.
    override fun onNewsFeedUpdated(feedPath: String, response: NewsFeed?) {
        if (newsCardView != null && responseContainsArticles(response)) {
            newsCardView?.visibility = View.VISIBLE
            val articles = response?.articles ?: arrayOf()
            headlinesView?.setArticles(articles)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the receiver registered in onResume, and loaders are paused together with
        // it.
        broadcastManager.unregisterReceiver(progressChangeReceiver)
        latestIssuesLoader.pause()
        secondaryIssuesLoader.pause()
    }

    override fun onResume() {
        super.onResume()
        broadcastManager.registerReceiver(progressChangeReceiver, ProgressChangeHandler.progressFilter)
        latestIssuesLoader.resume()
        secondaryIssuesLoader.resume()
        // The loaders are resumed before refresh is called, and news access is refreshed on every
        // return to the foreground.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()
        newsAccess?.refresh()
    }

    // Binds views, applies colours and cached data, then starts loading; this needs onCreate to
    // have already built userProfile and the loaders.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        scrollView = requireView().findViewById(R.id.m_latest_issues_scroll_view)
        // The refresh wrapper gets a reference to the scroll view it contains.
        requireView().findViewById<SwipeRefreshLayoutScrollViewWrapper>(R.id.m_issues_refresh_container).scrollView = scrollView
        // Pull-to-refresh runs a library issue sync when runIfInternet takes its run branch;
        // otherwise it clears the refreshing state directly so the spinner stops.
        lambdaRefreshController = LambdaRefreshController(requireView().findViewById<SwipeRefreshLayoutScrollViewWrapper>(R.id.m_issues_refresh_container)) { runIfInternet(context, run = {
            LibrarySyncHolder.librarySync().syncIssues() }, runElse = {
            requireView().findViewById<SwipeRefreshLayoutScrollViewWrapper>(R.id.m_issues_refresh_container)?.isRefreshing = false })
        }

        val colorsConfiguration = userProfile.uiConfiguration.getColorsConfiguration()
        mainProductsCardView = requireView().findViewById<FrameLayout>(R.id.main_issues_card_view)
        secondaryProductsCardView = requireView().findViewById<FrameLayout>(R.id.secondary_issues_card_view)
        // Hides the secondary card up front when nothing is configured; when products exist,
        // visibility is later set by onIssuesLoaded.
        if (!secondaryProductsAvailable()) {
            secondaryProductsCardView?.visibility = View.GONE
        }
        mainProductsCardView?.background = colorsConfiguration.mainLatestIssuesBackground
        secondaryProductsCardView?.background = colorsConfiguration.secondaryLatestIssuesBackground

        requireView().findViewById<TextView>(R.id.secondary_issues_title).text =
            localeContext.getString(R.string.ui_latest_issues_supplements_title)
        requireView().findViewById<TextView>(R.id.secondary_issues_title).setTextColor(
            colorsConfiguration.secondaryLatestIssuesTitleColor
        )
        requireView().findViewById<TextView>(R.id.news_title).text =
            localeContext.getString(R.string.ui_latest_issues_news_title)
        requireView().findViewById<TextView>(R.id.news_title).setTextColor(
            colorsConfiguration.latestIssuesNewsTitleColor
        )

        mainIssuesView = requireView().findViewById(R.id.main_issues_view)
        mainIssuesView?.setGravity(Gravity.CENTER_HORIZONTAL)
        // Reapplies cached lists, which are null on a first creation before any load has finished.
        mainIssuesView?.setIssues(mainIssues)
        mainIssuesView?.setListener(this)
        mainIssuesView?.setIssuesTitleColor(colorsConfiguration.mainLatestIssuesIssueTitleColor)

        secondaryIssuesView = requireView().findViewById(R.id.secondary_issues_view)
        secondaryIssuesView?.setGravity(Gravity.START)
        secondaryIssuesView?.setIssues(secondaryIssues)
        secondaryIssuesView?.setListener(this)
        secondaryIssuesView?.setIssuesTitleColor(colorsConfiguration.secondaryLatestIssuesIssueTitleColor)

        // Priorities are 0 and 1 when a news feed is configured, and 2 and 3 otherwise.
        if (newsFeedConfiguration?.url != null) {
            mainIssuesView?.setLayoutPriority(0)
            secondaryIssuesView?.setLayoutPriority(1)
        } else {
            mainIssuesView?.setLayoutPriority(2)
            secondaryIssuesView?.setLayoutPriority(3)
        }

        newsCardView = requireView().findViewById<FrameLayout>(R.id.news_card_view)
        // Stays hidden until onNewsFeedUpdated receives at least one article.
        newsCardView?.visibility = View.GONE

        headlinesView = requireView().findViewById(R.id.headlines_view)
        headlinesView?.setListener(this)
        newsFeedFrontImageLoaderFactory?.let {
            headlinesView?.setImageLoaderFactory(it)
        }

        // Starts loads whose results arrive through onIssuesLoaded.
        latestIssuesLoader.refresh()
        secondaryIssuesLoader.refresh()

        // A visible tab fetches the feed with update, while a tab not shown to the user only
        // preloads it; setUserVisibleHint triggers update later when it becomes visible.
        if (userVisibleHint) {
            newsFeedProvider?.update()
        } else {
            newsFeedProvider?.preload()
        }
    }

    // Scrolls back to the origin over 250 ms; for example, scrollX 0 and scrollY 600 give dx 0 and
    // dy -600.
    override fun resetScroll() {
        scrollView?.let { scrollView ->
            val dx = 0 - scrollView.scrollX
            val dy = 0 - scrollView.scrollY
            scrollView.smoothScrollBy(dx, dy, 250)
        }
    }

    // Only becoming visible triggers a feed update; becoming hidden does nothing here.
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            newsFeedProvider?.update()
        }
    }

    companion object {
        /**
         * Packs every parameter into a Bundle under the keys below, which onCreate reads back;
         * nullable arrays stay null, and the secondary loader treats them as empty.
         */
        @JvmStatic
        fun newInstance(
            mainProducts: Array<String>,
            secondaryProducts: Array<String>?,
            organizationTag: String?,
            publishDateAdditionalSecondaryProducts: Array<String>?,
            publishDateTimezone: String?,
            newsFeedConfiguration: NewsFeedClientConfiguration?,
            position: Int,
            allAccessEntitlementProductTags: Array<String>?,
            groupId: String
        ): LatestIssuesFragment {

            val result = LatestIssuesFragment()
            val arguments = Bundle()
            arguments.putStringArray(ARGUMENT_MAIN_PRODUCTS, mainProducts)
            arguments.putStringArray(ARGUMENT_SECONDARY_PRODUCTS, secondaryProducts)
            arguments.putStringArray(ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS, publishDateAdditionalSecondaryProducts)
            arguments.putString(ARGUMENT_ORGANIZATION_TAG, organizationTag)
            arguments.putString(ARGUMENT_PUBLISH_DATE_TIMEZONE, publishDateTimezone)
            arguments.putInt(ARGUMENT_POSITION, position)
            arguments.putParcelable(ARGUMENT_NEWS_FEED_CONFIGURATION, newsFeedConfiguration)
            arguments.putStringArray(ARGUMENT_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, allAccessEntitlementProductTags)
            arguments.putString(ARGUMENT_GROUP_ID, groupId)
            result.arguments = arguments
            return result
        }

        /**
         * Bundle keys shared by newInstance and onCreate; renaming one on only one side makes
         * onCreate read null.
         */
        private const val ARGUMENT_MAIN_PRODUCTS = "main_product_ids"
        private const val ARGUMENT_SECONDARY_PRODUCTS = "secondary_product_ids"
        private const val ARGUMENT_PUBLISH_DATE_ADDITIONAL_SECONDARY_PRODUCTS = "publish_date_additional_secondary_product_tags"
        private const val ARGUMENT_PUBLISH_DATE_TIMEZONE = "publish_date_timezone"
        private const val ARGUMENT_ORGANIZATION_TAG = "organization_tag"
        private const val ARGUMENT_POSITION = "position"
        private const val ARGUMENT_NEWS_FEED_CONFIGURATION = "news_feed_configuration"
        private const val ARGUMENT_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
        private const val ARGUMENT_GROUP_ID = "group_id"
    }
}
