/*
 * Displays one news feed tab inside a paged front section, combining a feed provider, a list
 * controller and a banner ad provider. onCreate reads the arguments packed by newInstance into
 * feedConfiguration, newsFeedProvider and newsAccess, and it must run before onCreateView and
 * onActivityCreated because both depend on those fields. Feed data flows from the provider through
 * ViewModelUpdater into onViewModelUpdate, which hands each view model to the controller.
 * Page-change events from the shared front-section notifier toggle isActiveForTheUser, which
 * drives ad visibility and the controller's active flag. onDestroy unregisters the listener and
 * releases everything that onCreateView set up.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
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
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable

class NewsFragment : Fragment(),
    ViewModelUpdater.Listener,
    TabConfigEquality,
    ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener {

    /**
     * Index of this tab in the pager, or -1 when the argument is absent; onPageSelected compares
     * it with the selected page index.
     */
    override var position: Int = 0
        private set

    lateinit var userProfile: UserProfile
    lateinit var newsAccess: NewsAccess
        private set

    /**
     * Stays null when the factory holder has no factory; feed updates and photo downloads then do
     * nothing, and no ViewModelUpdater is created.
     */
    var newsFeedProvider: NewsFeedProvider? = null
        private set
    lateinit var feedConfiguration: NewsFeedClientConfiguration
    var newsListController: NewsListController? = null
        private set
    private var viewModelUpdater: ViewModelUpdater? = null
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    /**
     * True while this tab's position is the selected page; onCreateView reads it so that ads are
     * shown at once if selection happened before the view existed.
     */
    var isActiveForTheUser: Boolean = false
    /**
     * Holds the subscription to the controller's external URL stream until onDestroy clears it.
     */
    private val disposeBag = CompositeDisposable()
    var groupId: String? = null

    val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    private fun didBecomeVisibleToUser() {
        downloadSectionFrontPhotosForUser()
    }

    private fun downloadSectionFrontPhotosForUser() {
        newsFeedProvider?.downloadSectionFrontPhotos(true)
    }

    /**
     * Also triggered by the controller's refresh request, but only when a connection is available.
     */
    fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    /**
     * Returns true only if the tab has a news feed config with a non-null URL equal to this feed's
     * URL; a null tab URL gives false even when this feed's URL is null as well.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return false
        return newsFeedConfig.url?.let { it == this.feedConfiguration.url } ?: false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        newsFeedProvider?.let {
            // userVisibleHint supplies the updater's initial visibility; without a provider, no
            // view model updates reach onViewModelUpdate.
            viewModelUpdater = ViewModelUpdater(it, this, userVisibleHint)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast if the host activity cannot handle sign-in. On the first attach the
        // controller is still null, so the assignment below takes effect only when a controller
        // already exists.
        if (activity !is SignInCallbacks) {
            throw IllegalStateException("${activity?.toString()} does not implement ${SignInCallbacks::class.java.toString()}")
        }
        newsListController?.signInCallbacks = activity as SignInCallbacks
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments set by newInstance; a missing bundle or configuration parcel throws
        // here.
        val bundle = arguments!!

        feedConfiguration = bundle.getParcelable(KEY_NEWS_LIST_CONFIGURATION)!!
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)
        position = bundle.getInt(KEY_POSITION, -1)
        groupId = bundle.getString(KEY_GROUP_ID)

        userProfile = UserProfile.newInstance(context!!) ?: throw IllegalStateException("could not get userprofile")

        // NewsAccess combines the free-access flag, the all-access product tags, the shared
        // entitlements provider and the feed's required entitlements; onResume refreshes it.
        val freeFullArticleAccess = feedConfiguration.freeFullArticleAccess
        val allAccessEntitlementProductTags = bundle.getStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS)
        val entitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider
        val requiredEntitlements = feedConfiguration.accessEntitlementsList
        newsAccess = NewsAccess(freeFullArticleAccess, allAccessEntitlementProductTags, entitlementsProvider, requiredEntitlements)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.m_fragment_news_list, container, false)
        val context = context!!

        // Ad views are sized to the parent container; none is created while it has no width.
        val adViewProvider = { adProvider: String, adData: String ->
            val parent = view.parent as View
            val width = Helpers.convertPixelsToDp(context, parent.width.toFloat()).toInt()
            val height = Helpers.convertPixelsToDp(context, parent.height.toFloat()).toInt()
            if (width != 0) {
                AdViewProviderRegistryHolder.adViewProviderRegistry?.createAdView(adProvider, adData, width, height)
            } else {
                null
            }
        }

        val adsProvider = FrontSectionBannerAdViewProvider(context, adViewProvider)
        bannerAdViewProvider = adsProvider
        // onPageSelected may already have marked this tab active while bannerAdViewProvider was
        // still null, so visibility is applied here.
        if (isActiveForTheUser) {
            adsProvider.adsAreVisible = true
        }

        // Without a factory or an impression beacon poster, no view is returned and the notifier
        // registration below never happens.
        val factory = newsFeedProviderFactoryHolder.factory ?: return null
        val impressionBeaconPoster = factory.getImpressionBeaconPoster() ?: return null
        // A null image loader factory skips the controller, but the view is still returned. The
        // refresh callback starts an update when online; otherwise it cancels the controller's
        // refreshing state.
        newsFeedProviderFactoryHolder.factory?.imageLoaderFactory(feedConfiguration.url)?.let { imageLoaderFactory ->
            val controller = NewsListController(
                view = view,
                activity = activity!!,
                imageLoaderFactory = imageLoaderFactory,
                bannerAdViewProvider = bannerAdViewProvider!!,
                groupId = groupId,
                feedConfiguration = feedConfiguration,
                newsAccess = newsAccess,
                userProfile = userProfile,
                impressionBeaconPoster = impressionBeaconPoster,
                requestFeedRefresh = {
                    runIfInternet(this@NewsFragment.context, run = { startFeedUpdate() }, runElse = { newsListController?.cancelRefreshing() })
                }
            )
            newsListController = controller

            // URLs the list asks to open externally go to the browser; if the fragment has lost
            // its context, they are dropped.
            controller.externalUrlOpenObservable.subscribeBy(
                onNext = { url ->
                    this@NewsFragment.context?.let { fragmentContext -> CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), fragmentContext) }
                }
            ).disposeIn(disposeBag)
        }

        if (userVisibleHint) {
            didBecomeVisibleToUser()
        }

        // Registering only delivers future page changes, so if this tab is already the current
        // page, it is marked active here directly.
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        val activeIndex = FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage
        if (activeIndex == position) {
            onPageSelected(position)
        }
        return view
    }

    /**
     * Teardown happens in onDestroy, not onDestroyView, so the notifier listener and subscriptions
     * outlive a destroyed view until then.
     */
    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)

        bannerAdViewProvider?.invalidate()
        newsListController?.onDestroyView()
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onPageSelected(index: Int) {
        // Only transitions change state. For example, with position 2 and active, selecting index
        // 3 deactivates the tab and hides ads, while reselecting 2 leaves it unchanged. The
        // controller flag is rewritten on every call.
        if (isActiveForTheUser && position != index) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && position == index) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        newsListController?.isActive = isActiveForTheUser
    }

    override fun onResume() {
        super.onResume()
        newsAccess.refresh()
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        // Front photos are fetched only when a feed is present and the fragment is both visible
        // and hinted visible.
        if (viewModel.newsFeed != null) {
            if (isVisible && userVisibleHint) {
                downloadSectionFrontPhotosForUser()
            }
        }
        newsListController?.setViewModel(viewModel)
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(newsListController?.recyclerView)
    }

    /**
     * This may be called before onCreate; at that point newsFeedProvider is null and the download
     * does nothing.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            didBecomeVisibleToUser()
        }
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreate; changing one side alone breaks argument
         * lookup.
         */
        private const val KEY_POSITION = "position"
        private const val KEY_NEWS_LIST_CONFIGURATION = "news_list_configuration"
        private const val KEY_GLOBAL_AD_SLOT_IDENTIFIER = "global_ad_slot_identifier"
        private const val KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS = "all_access_entitlement_product_tags"
        private const val KEY_GROUP_ID = "group_id"

        @JvmStatic
        fun newInstance(
                position: Int,
                newsListConfiguration: NewsFeedClientConfiguration,
                globalAdSlotIdentifier: String?,
                allAccessEntitlementProductTags: Array<String>?,
                groupId: String
        ): NewsFragment {
            // groupId is required here, while onCreate reads it as nullable; the entitlement tag
            // array may be null.
            val bundle = Bundle().apply {
                putInt(KEY_POSITION, position)
                putParcelable(KEY_NEWS_LIST_CONFIGURATION, newsListConfiguration)
                putString(KEY_GLOBAL_AD_SLOT_IDENTIFIER, globalAdSlotIdentifier)
                putStringArray(KEY_ALL_ACCESS_ENTITLEMENT_PRODUCT_TAGS, allAccessEntitlementProductTags)
                putString(KEY_GROUP_ID, groupId)
            }
            return NewsFragment().apply { arguments = bundle }
        }
    }
}
