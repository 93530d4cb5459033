/*
 * Shows a tab group's local news either as an editor for choosing feeds or as a news list, picking
 * one by whether the editor is open and whether any feed ids are saved. onCreate sets up the user
 * profile, the tab group config and the interactor, and starts an article HTTP server.
 * onCreateView binds the views, builds the editor presenter and calls updateViews. The list
 * controller is built lazily in showNews against the current root view, and the interactor returns
 * fetched feeds through onUpdateContent. The editor flag lives in the companion object, so all
 * instances of this fragment share one value.
 */
package fi.selbenix.maggio.library.localnews

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsListController
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R as mR
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import java.util.concurrent.Executors

class LocalNewsFragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener, LocalNewsFeedInteractor.LocalNewsFeedInteractorListener {

    private var httpServer: NewsArticleHttpServer? = null
    private var localNewsListViewController: NewsListController? = null
    private var localNewsContentDownloaderCoordinator: LocalNewsContentDownloaderCoordinator? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null
    private var rootView: View? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var interactor: LocalNewsFeedInteractor? = null

    /**
     * Both providers are read in two ways: through a callback get, or through a direct get() that
     * may return null, which showNews and onUpdateContent use.
     */
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.tabGroupConfigProvider
    private var localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = Provider.localNewsFeedIdListManager

    private var userProfile: UserProfile? = null
    private var uiConfiguration: UiConfiguration? = null

    /**
     * Greys out the button while the editor is shown. enableEditButton takes its colour from
     * uiConfiguration, so with no configuration loaded the text colour stays as it was.
     */
    private fun disableEditButton() {
        editButton?.apply {
            isEnabled = false
            setTextColor(Color.LTGRAY)
        }
    }

    private fun enableEditButton() {
        editButton?.apply {
            isEnabled = true
            uiConfiguration?.colorsConfiguration?.apply {
                setTextColor(colorAccent)
            }
        }
    }

    /**
     * Runs at the start of every updateViews pass, so the presenter is torn down before either
     * view is shown again.
     */
    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    /**
     * Sets the flag before opening the editor, so a later updateViews keeps showing it. With no
     * saved ids it opens the empty-list screen instead of the editor screen.
     */
    private fun showEditor() {
        localNewsFeedIdListManager.get {
            disableEditButton()
            isEditorVisible = true
            localNewsEditorPresenter?.openEditorAt(if (it.ids.isEmpty()) Screen.EMPTY_IDS_LIST else Screen.EDITOR)
        }
    }

    private fun showNews() {
        enableEditButton()

        // The list controller is built once per view; later calls only re-enable the edit button and ask
        // the interactor to refresh. Any missing input returns early and leaves it null, so the
        // next call tries again.
        if (localNewsListViewController == null) {
            val activity = this.activity ?: return

            val ids: Array<String> = localNewsFeedIdListManager.get()?.ids ?: return

            val tabs = userProfile?.tabConfigurations ?: return

            // Takes the first profile tab whose identifier is among the saved ids, in profile
            // order. For example, ids [a, b] against tabs [x, b, a] selects b.
            val selectedTab = tabs.firstOrNull { tabConfig -> ids.contains(tabConfig.identifier) } ?: return

            val newsFeedConfig = selectedTab.newsFeedConfig ?: return

            val rootView = rootView ?: return
            // The image loader and the content coordinator are keyed the same way, by
            // LOCAL_IMAGE_PREFIX followed by tabGroupId.
            val imageLoaderFactory = NewsFeedProviderFactoryHolder.factory?.imageLoaderFactory(LOCAL_IMAGE_PREFIX + tabGroupId)
            val localBeaconPoster = NewsFeedProviderFactoryHolder.factory?.getImpressionBeaconPoster()

            // Without both an image loader factory and a beacon poster, no controller is built and
            // no update is requested.
            if (imageLoaderFactory != null && localBeaconPoster != null) {
                val userProfile = userProfile ?: return

                val newsAccess = NewsAccess(
                    newsFeedConfig.freeFullArticleAccess,
                    emptyArray(),
                    MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                    newsFeedConfig.accessEntitlementsList
                )

                localNewsContentDownloaderCoordinator = NewsFeedProviderFactoryHolder
                    .factory
                    ?.getLocalNewsContentCoordinator(
                        LOCAL_IMAGE_PREFIX + tabGroupId,
                        selectedTab
                    )

                localNewsListViewController = NewsListController(
                    rootView,
                    activity,
                    imageLoaderFactory,
                    null,
                    tabGroupId,
                    newsFeedConfig,
                    newsAccess,
                    userProfile,
                    tabGroupId,
                    localBeaconPoster
                ) {
                    // Refresh callback: when a connection is available it asks the interactor for
                    // new content; otherwise it stops the controller's refresh indicator.
                    runIfInternet(context, run = { interactor?.update() }) { localNewsListViewController?.cancelRefreshing() }
                }
            } else {
                return
            }
        }

        interactor?.update()
    }

    /**
     * The editor is shown while the flag is set. Otherwise the news list is shown when ids exist,
     * and the editor when none do. scrollToTop runs right after get is called, not inside its
     * callback, and only affects a controller that already exists.
     */
    private fun updateViews(scrollToTop: Boolean = false) {
        localNewsFeedIdListManager.get {
            removeEditor()

            if (isEditorVisible) {
                showEditor()
            } else if (!it.ids.isEmpty()) {
                showNews()
            } else {
                showEditor()
            }
        }

        if (scrollToTop) {
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onClick(view: View?) {
        showEditor()
    }

    /**
     * Closing the editor clears the flag, and the list scrolls to the top only if the user made
     * changes.
     */
    override fun onCloseButtonClicked(userHasMadeChanges: Boolean) {
        isEditorVisible = false
        updateViews(userHasMadeChanges)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no profile is created, userProfile and uiConfiguration stay null, and showNews then
        // returns early.
        UserProfile.newInstance(context)?.let {
            userProfile = it
            uiConfiguration = it.uiConfiguration
        }

        // The interactor below is built only if this callback has already set tabGroupConfig by
        // the time that code runs.
        tabGroupConfigProvider.get {
            tabGroupConfig = it.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }

        // When no factory is registered, this falls back to a provider that always yields null.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider ?: { null }
        // The server started here is passed to the editor presenter and stopped only in onDestroy.
        httpServer = NewsArticleHttpServer(null, mraidFileProvider, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.cpuExecutor)
        httpServer?.start()

        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it).apply {
                addListener(this@LocalNewsFragment)
            }
        }

        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.m_local_news_container, container, false)

        this.container = root.findViewById(mR.id.m_local_news_content)
        this.editButton = root.findViewById(mR.id.m_local_news_edit_button)
        this.title = root.findViewById(mR.id.m_local_news_title)
        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)

        title?.text = tabGroupConfig?.name ?: ""
        editButton?.setOnClickListener(this)

        tabGroupConfig?.let {
            // The non-null assertions rely on onCreate having created httpServer and on the
            // inflated layout containing the content frame.
            localNewsEditorPresenter = LocalNewsEditorPresenter(it, httpServer!!, this.container!!, AssetPackHtmlProvider)
        } ?: Log.error("Tab group config not set")

        localNewsEditorPresenter?.listener = this

        // A controller from an earlier view is released and cleared, so showNews builds a new one
        // against this root.
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
        rootView = root

        updateViews()

        return root
    }

    override fun onDestroy() {
        super.onDestroy()

        localNewsListViewController?.onDestroyView()
        httpServer?.stop()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the feed on every resume; if there is no interactor, nothing is fetched.
        interactor?.update()
    }

    override fun onUpdateContent(feed: NewsFeed) {

        tabGroupId?.let {
            // Stores the profile tabs that match the saved ids under this tab group's id. Adding a
            // pair to the map replaces any earlier entry for the same id.
            val selectedIds = localNewsFeedIdListManager.get()?.ids ?: emptyArray()
            var filteredItems = userProfile?.tabConfigurations?.filter { selectedIds.contains(it.identifier) } ?: emptyList()
            CurrentTabListHolder.tabsConfiguration = CurrentTabListHolder.tabsConfiguration + (it to filteredItems.toTypedArray())
        }

        // View work is posted to the UI thread; if the fragment has no activity, neither the front
        // images nor the list are updated.
        activity?.runOnUiThread {
            localNewsContentDownloaderCoordinator?.let { coordinator ->
                coordinator.frontImagesDownloadCoordinator?.downloadFrontImages(feed.articles ?: emptyArray(), true)
            }
            localNewsListViewController?.let {
                it.setViewModel(ViewModel.newLoadedViewModel(feed))
            }
        }
    }

    override fun onFailUpdatingContent(error: Exception) {
        // no-op
    }
    companion object {
        const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        private const val LOCAL_IMAGE_PREFIX = "https://newsprovider.example/"
        private var isEditorVisible: Boolean = false

        /**
         * Puts the tab group name into the arguments, where onCreate reads it both for the config
         * lookup and for tabGroupId.
         */
        fun create(tabGroupName: String): LocalNewsFragment {
            val localNewsFragment: LocalNewsFragment = LocalNewsFragment()
            val bundle: Bundle = Bundle()
            bundle.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            localNewsFragment.arguments = bundle
            return localNewsFragment
        }
    }
}
