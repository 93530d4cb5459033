/*
 * Shows one news feed as a list page inside a paged front section. newInstance packs the feed
 * configuration and page values into the arguments, and onCreate reads them back, gets a feed
 * provider from the factory holder and listens to it. onViewCreated builds the list controller,
 * which then receives feed updates and view models. Page selections set whether this page is
 * active, and that state turns banner ads on and off and gates impression beacon posting through
 * isActivePublisher. Subscriptions tied to the view go into viewDisposeBag, which is cleared in
 * onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject

class News3000Fragment : Fragment, ViewModelUpdater.Listener, TabConfigEquality, ScrollableFragment, FrontSectionChangeNotifier.FrontSectionChangeNotifierListener, NewsFeedProvider.NewsFeedUpdateListener {
    /**
     * Index of this page in the front section, read from the arguments, or -1 when the key is
     * absent.
     */
    override var position = 0
    private lateinit var feedConfiguration: NewsFeedClientConfiguration
    private lateinit var userProfile: UserProfile
    private lateinit var newsAccess: NewsAccess
    private var groupId: String? = null
    protected var viewModelUpdater: ViewModelUpdater? = null
        private set
    private var newsListController: News3000ListController? = null
    protected var newsFeedProvider: NewsFeedProvider? = null
        private set

    /**
     * Becomes true only when onPageSelected sees the current page equal position, and false when
     * another page is selected.
     */
    private var isActiveForTheUser = false
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder
    /**
     * A BehaviorSubject keeps the latest active state. The beacon pipeline built in onViewCreated
     * still gets the value published earlier by onPageSelected in onCreateView.
     */
    private val isActivePublisher = BehaviorSubject.create<Boolean>()

    constructor()

    protected fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        data class CombinedValues(
            val isActive: Boolean,
            val articles: Collection<NewsArticle>,
        )

        data class VisibleArticles(
            val visible: Collection<NewsArticle>,
            val new: Collection<NewsArticle>,
        )

        // Beacons are set up only when the factory exists and returns a poster; otherwise nothing
        // is subscribed.
        newsFeedProviderFactoryHolder.factory?.getImpressionBeaconPoster()?.let { impressionBeaconPoster ->
            val initial = VisibleArticles(emptyList(), emptyList())

            /**
             * combineLatest emits only after both sources have emitted once, then again on each
             * change of either one.
             */
            Observable.combineLatest(
                isActivePublisher,
                newsListController.visibleNewsArticlesObservable
            ) { isActive: Boolean, articles: Collection<NewsArticle> ->
                CombinedValues(isActive, articles)
            }
                .filter { (isActive, _) -> isActive }
                .map { (_, articles) -> articles }
                .scan(initial) { acc: VisibleArticles, newArticles: Collection<NewsArticle> ->
                    val existingArticleIds = acc.visible.mapNotNull { it.id }.toSet()
                    // Reports articles visible now whose id was not visible in the previous active
                    // emission; articles with a null id are never reported. Example: previous
                    // {1,2}, now {2,3} gives [3]; the same {2,3} again gives [].
                    val articles = newArticles.filter { it.id?.let { !existingArticleIds.contains(it) } ?: false }
                    // Stores only the current visible set, not a running union. An article that
                    // scrolls out and back in is reported again.
                    VisibleArticles(newArticles, articles)
                }
                .map { (_, newArticles) -> newArticles }
                .subscribeBy { seenArticles ->
                    seenArticles.forEach { article ->
                        article.impressionBeacons?.let { urls ->
                            impressionBeaconPoster.postToBeacons(urls)
                        }
                    }
                }
                .disposeIn(viewDisposeBag)
        }

    }

    /**
     * A tab matches only when its feed URL is non-null and equal to this fragment's URL.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        return url != null && url == feedConfiguration.url
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The updater exists only when a feed provider was found. It gets the visibility hint as
        // it stands at this moment.
        newsFeedProvider?.let {
            viewModelUpdater = ViewModelUpdater(it, this, userVisibleHint)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with IllegalStateException when the host activity does not implement
        // SignInCallbacks.
        check(activity is SignInCallbacks) { "$activity does not implement ${SignInCallbacks::class.java}" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments: Bundle = requireArguments()

        // The cast throws if the configuration is missing or of another type, so newInstance must
        // always supply it.
        feedConfiguration = arguments.getParcelable<Parcelable>(KEY_NEWS_LIST_CONFIGURATION) as NewsFeedClientConfiguration
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)

        position = arguments.getInt(KEY_POSITION, -1)
        groupId = arguments.getString(KEY_GROUP_ID)

        // Throws when no profile can be created. Both userProfile and newsAccess are lateinit and
        // are read later in onResume and onViewCreated.
        userProfile = UserProfile.newInstance(requireContext())
                ?: throw IllegalStateException("could not get userprofile")

        // Registers for feed updates; onDestroy removes this listener.
        newsFeedProvider?.apply {
            addListener(this@News3000Fragment)
        }

        val articleAccess = feedConfiguration.freeFullArticleAccess
        val defaultProductTags = arguments.getStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS)
        val entitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
        val accessPriority = feedConfiguration.accessEntitlementsList
        newsAccess = NewsAccess(articleAccess, defaultProductTags, entitlementsProvider, accessPriority)

        newsFeedProvider?.lastSuccessfulUpdate?.let { newsFeed ->
            newsListController?.onFeedUpdated(newsFeed)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.m_fragment_n3k_list, container, false)
        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }
        val context = requireContext()
        // The lambda runs later, when the ad provider asks for an ad view. It takes the parent's
        // current size in dp and returns null while the width is zero, for example before layout,
        // so no ad is created then.
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(context, { adSpecifier, adSlotIdentifier ->
            val parent = root.parent as View
            val width = Helpers.convertPixelsToDp(context, parent.width.toFloat()).toInt()
            val height = Helpers.convertPixelsToDp(context, parent.height.toFloat()).toInt()
            if (width == 0) {
                null
            } else {
                AdViewProviderRegistryHolder.adViewProviderRegistry.createAdView(adSpecifier, adSlotIdentifier, width, height)
            }
        })
        // When the view is recreated while this page is active, the new ad provider starts with
        // ads visible.
        if (isActiveForTheUser) {
            bannerAdViewProvider?.adsAreVisible = true
        }

        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)

        // When this page is already the current one as the view is created, the fragment marks
        // itself active and publishes true right away.
        if (FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }
        return root
    }

    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        newsFeedProvider?.removeListener(this)

        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)

        bannerAdViewProvider?.invalidate()

        // Uses the controller of the last created view, since it is only set in onViewCreated.
        val controller = newsListController
        if (controller != null) {
            controller.viewDidDisappear()
        } else {
            Log.warn("missed n3k viewDidDisappear event")
        }

        disposeBag.clear()

        super.onDestroy()
    }

    override fun onDestroyView() {
        newsListController?.onDestroyView()
        // Ends the beacon and external URL subscriptions of this view's controller. onViewCreated
        // builds them again for a new view.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onNewsFeedUpdated(feedUrl: String, newsFeed: NewsFeed?) {
        // A null feed is ignored, and updates that arrive before the controller exists are
        // dropped.
        newsFeed?.let {
            newsListController?.onFeedUpdated(it)
        }
    }

    override fun onPageSelected(newPosition: Int) {
        // State flips only on transitions. Example: with position 2, newPosition 2 while inactive
        // makes the page active and shows ads; newPosition 3 then hides them. The value is
        // published on every call, even when it has not changed.
        if (isActiveForTheUser && position != newPosition) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && position == newPosition) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun onPause() {
        super.onPause()
        newsListController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Entitlements are refreshed on every resume so access checks reflect purchases made
        // elsewhere.
        newsAccess.refresh()
        newsListController?.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        // The id string falls back to "group" when there is no groupId, so position 4 gives
        // "group-4". requestFeedRefresh updates the feed when there is internet and otherwise
        // cancels the controller's refreshing state.
        val controller = News3000ListController(activity,
                newsAccess,
                userProfile,
                feedConfiguration,
                groupId,
                "${groupId ?: "group"}-$position",
                view,
                newsFeedProvider?.feedUrl,
                requestFeedRefresh = {
                    runIfInternet(context,
                            run = {
                                startFeedUpdate()
                            },
                            runElse = {
                                newsListController?.cancelRefreshing()
                            }
                    )
                },
                bannerAdViewProvider = bannerAdViewProvider)
        newsListController = controller
        // Posting defers viewDidAppear until the view's message queue runs. The field is read
        // again then, and a warning is logged if it is null.
        view.post {
            val controller = newsListController
            if (controller != null) {
                controller.viewDidAppear()
            } else {
                Log.warn("missed n3k viewDidAppear event")
            }
        }

        // Runs after the controller is assigned, so beacons follow this view's visible articles.
        setUpImpressionBeacons(controller)

        // URLs that arrive after the fragment has detached (null context) are dropped.
        controller.externalUrlOpenObservable.subscribeBy { url ->
            context?.let {
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
            }
        }.disposeIn(viewDisposeBag)
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        // Forwards view models from the updater; they are ignored until a controller exists.
        newsListController?.setViewModel(viewModel)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            didBecomeVisibleToUser()
        }
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    private fun didBecomeVisibleToUser() {
        // do nothing here
    }

    companion object {
        private const val KEY_POSITION = "position"
        private const val KEY_NEWS_LIST_CONFIGURATION = "news_list_configuration"
        private const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        private const val KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
        const val KEY_GROUP_ID = "group_id"

        /**
         * Values go in the arguments Bundle rather than constructor fields, so they survive
         * fragment recreation and onCreate can read them back under the same keys.
         */
        @JvmStatic
        fun newInstance(position: Int, newsFeedClientConfiguration: NewsFeedClientConfiguration, globalAdSlotIdentifier: String?, defaultProductTags: Array<String>?, groupId: String): News3000Fragment {
            val arguments = Bundle()
            arguments.putInt(KEY_POSITION, position)
            arguments.putParcelable(KEY_NEWS_LIST_CONFIGURATION, newsFeedClientConfiguration)
            arguments.putString(KEY_GLOBAL_AD_SLOT_IDENTIFIER, globalAdSlotIdentifier)
            arguments.putStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, defaultProductTags)
            arguments.putString(KEY_GROUP_ID, groupId)
            val fragment = News3000Fragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
