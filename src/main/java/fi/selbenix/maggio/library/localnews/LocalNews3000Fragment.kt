/*
 * Shows one tab group's local news, either as an editor for picking local feeds or as a news list
 * of the picked feeds. onCreate reads the tab group name from the arguments, resolves its config,
 * starts the article HTTP server and creates the interactor. onCreateView builds the editor
 * presenter, and after the view is posted updateViews chooses between editor and list from the
 * stored feed ids and the shared isEditorVisible flag. Interactor updates arrive in
 * onUpdateContent, which records the selected tab configurations and passes the feed to the list
 * controller on the UI thread.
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
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UpdateNewsFeedsNotifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.net.URL
import java.util.concurrent.Executors

/**
 * Acts as the click listener of the edit button, the editor presenter's close listener, the
 * interactor's content listener and the global feed-update listener.
 */
class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener,
    View.OnClickListener, LocalNewsFeedInteractor.LocalNewsFeedInteractorListener,
    UpdateNewsFeedsNotifier.UpdateNewsFeedsNotifierListener {
    /**
     * Holds the subscription to the list controller's external URL stream and is cleared in
     * onDestroy.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Same string as the argument under TAB_GROUP_NAME_KEY, also used as the key in
     * CurrentTabListHolder.tabsConfiguration.
     */
    private var tabGroupId: String? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var rootView: View? = null
    private var container: FrameLayout? = null
    private var localNewsListViewController: News3000ListController? = null
    private var newsAccess: NewsAccess? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private var userProfile: UserProfile? = null
    private var uiConfiguration: UiConfiguration? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var interactor: LocalNewsFeedInteractor? = null

    /**
     * Used in two ways here: get with a callback runs once the manager is available, while get()
     * returns it or null right away.
     */
    private var localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> =
        Provider.localNewsFeedIdListManager
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> =
        Provider.tabGroupConfigProvider
    private val localeContext: LocaleContext
    private val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier

    init {
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        updateNewsFeedsNotifier = UpdateNewsFeedsNotifier
    }

    /**
     * Greyed out and disabled while the editor is open, so the editor cannot be reopened on top of
     * itself.
     */
    private fun disableEditButton() {
        editButton?.apply {
            isEnabled = false
            setTextColor(Color.LTGRAY)
        }
    }

    private fun enableEditButton() {
        editButton?.isEnabled = true

        // Without an accent colour the text keeps its previous colour, which may still be the grey
        // set by disableEditButton.
        uiConfiguration?.colorsConfiguration?.colorAccent?.let {
            editButton?.setTextColor(
                    it
            )
        }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    override fun onClick(view: View) {
        showEditor()
    }

    private fun showEditor() {
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            disableEditButton()
            isEditorVisible = true

            val screen: Screen
            // A feed id list with no entries opens the empty-list screen instead of the editor
            // proper.
            screen = if (localNewsFeedIdListManager.ids.isEmpty()) {
                Screen.EMPTY_IDS_LIST
            } else {
                Screen.EDITOR
            }
            localNewsEditorPresenter?.openEditorAt(screen)
        }
    }

    private fun showNews() {
        enableEditButton()
        // The controller is built only once; every early return below leaves it null, so a later
        // showNews call tries again.
        if (localNewsListViewController == null) {
            val context = activity ?: return
            val localNewsFeedIdListManager = localNewsFeedIdListManager.get() ?: return
            val ids = localNewsFeedIdListManager.ids ?: return
            // Picks the first profile tab whose identifier is in ids, in profile order: with ids
            // ["a","b"] and profile tabs [x, b, a], tab b is chosen.
            val tabConfiguration = userProfile?.tabConfigurations
                ?.firstOrNull { ids.contains(it.identifier) }
                ?: return

            val config = tabConfiguration.newsFeedConfig ?: return

            val rootView = rootView ?: return
            val userProfile = userProfile ?: return
            val newsAccess = NewsAccess(
                config.freeFullArticleAccess,
                arrayOf(),
                MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                config.accessEntitlementsList
            ).also {
                this.newsAccess = it
            }
            localNewsListViewController = News3000ListController(
                context,
                newsAccess,
                userProfile,
                config,
                tabGroupId,
                "id = \"${tabGroupId ?: "local"}",
                rootView,
                null,
                tabGroupConfig?.name,
                false,
                null,
                {
                    // Callback handed to the controller that asks the interactor for fresh
                    // content.
                    interactor?.update()
                },
                null
            )

            // Shows the refreshing state until onUpdateContent delivers a feed.
            localNewsListViewController!!.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController!!.viewDidAppear()

            interactor?.update()

            // Links the list wants opened outside the app go to the external browser, but only
            // while the fragment still has a context.
            localNewsListViewController!!.externalUrlOpenObservable
                .subscribeBy { url: URL ->
                    this@LocalNews3000Fragment.context?.let {
                        CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                    }
                }
                .disposeIn(disposeBag)
        }
    }

    private fun updateViews(refresh: Boolean = false) {
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            removeEditor()
            // The editor is shown when it was already visible or when no feed ids are stored;
            // otherwise the news list.
            if (isEditorVisible) {
                showEditor()
            } else {
                if (localNewsFeedIdListManager.ids.isEmpty()) {
                    showEditor()
                } else {
                    showNews()
                }
            }
        }
        // Runs straight away, not inside the callback above, so the refresh can start before the
        // screen has been chosen.
        if (refresh) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    /**
     * Called by the editor presenter; refresh tells whether the feed list must be reloaded and
     * scrolled to the top.
     */
    override fun onCloseButtonClicked(refresh: Boolean) {
        isEditorVisible = false
        updateViews(refresh)
    }

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mUserProfile = UserProfile.newInstance(context)
        // With no profile, userProfile stays null and showNews returns before building the list.
        if (mUserProfile != null) {
            userProfile = mUserProfile
            uiConfiguration = mUserProfile.uiConfiguration
        }

        // tabGroupConfig is set only when this callback runs; the interactor check further down
        // reads it afterwards.
        tabGroupConfigProvider.get { tabGroupConfigProvider: TabGroupConfigProvider ->
            tabGroupConfig = tabGroupConfigProvider.getGroupConfig(
                arguments?.getString(TAB_GROUP_NAME_KEY))
        }

        // Without a factory, a provider that always yields null is used.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
                ?: { null }

        // Started here and stopped in onDestroy; the same server is passed to the editor
        // presenter.
        httpServer = NewsArticleHttpServer(
            null,
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        ).also {
            it.start()
        }

        // The interactor exists only if the config was already set at this point; update calls
        // elsewhere are no-ops without it.
        if (tabGroupConfig != null) {
            interactor = LocalNewsFeedInteractor(tabGroupConfig!!).also {
                it.addListener(this)
            }
        }

        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        updateNewsFeedsNotifier.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.m_local_n3k_container, parent, false)
        // The layout comes from the app's resources while the view ids come from the standalone
        // library's resources.
        container = root.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_local_news_content)
        editButton = root.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_local_news_edit_button)
        title = root.findViewById(fi.selbenix.maggio.library.standalone.R.id.m_local_news_title)
        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        // An empty title is shown when no tab group config is known.
        title?.text = if (tabGroupConfig?.name != null) tabGroupConfig!!.name else ""
        editButton?.setOnClickListener(this)
        if (tabGroupConfig != null) {
            // Without a config there is no presenter, and the later editor calls do nothing
            // through their safe calls.
            localNewsEditorPresenter = LocalNewsEditorPresenter(tabGroupConfig!!, httpServer!!,
                    container!!,
                AssetPackHtmlProvider)
        } else {
            Log.error("Tab group config not set")
        }
        localNewsEditorPresenter?.listener = this
        rootView = root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers the first screen choice until the view has been attached to its parent.
        view.post { updateViews() }
    }

    /**
     * Only the views of this layout are released; rootView and the list controller are kept until
     * onDestroy.
     */
    override fun onDestroyView() {
        container = null
        title = null
        editButton = null
        super.onDestroyView()
    }

    /**
     * The list controller is torn down here rather than in onDestroyView, pairing with the
     * viewDidAppear call in showNews.
     */
    override fun onDestroy() {
        super.onDestroy()
        updateNewsFeedsNotifier.removeListener(this)
        httpServer?.stop()
        if (localNewsListViewController != null) {
            localNewsListViewController!!.viewDidDisappear()
            localNewsListViewController!!.onDestroyView()
        } else {
            Log.warn("missed n3k viewDidDisappear event - local")
        }
        disposeBag.clear()
    }
    // endregion

    // region News3000ListController Lifecycle

    override fun onPause() {
        super.onPause()
        localNewsListViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Entitlements are refreshed on every resume, so access changes made while away are picked
        // up.
        newsAccess?.refresh()
        localNewsListViewController?.onResume()
    }

    override fun onUpdateContent(feed: NewsFeed) {
        if (tabGroupId != null) {
            // No manager or no ids gives an empty array, which records an empty tab list for this
            // group.
            val localNewsFeedIdListManager = localNewsFeedIdListManager.get()
            val tabConfigurations = (localNewsFeedIdListManager?.ids ?: emptyArray()).let { ids ->
                userProfile?.tabConfigurations
                        ?.filter { ids.contains(it.identifier) }
                        ?: emptyList()
            }
            // Builds a new map with this group's entry added or replaced; with tabGroupId "g" and
            // two matching tabs, key "g" maps to those two.
            CurrentTabListHolder.tabsConfiguration = CurrentTabListHolder.tabsConfiguration + (tabGroupId!! to tabConfigurations.toTypedArray())
        }

        // The list controller is updated on the UI thread because this listener may be called from
        // another thread.
        activity?.runOnUiThread {
            localNewsListViewController?.onFeedUpdated(feed)
        }
    }

    /**
     * Errors are ignored and the list keeps its current state.
     */
    override fun onFailUpdatingContent(error: Exception) {
        // Keep silent
    }

    /**
     * Returns Unit when no interactor was created.
     */
    override fun feedsUpdated() = interactor?.update() ?: Unit
    // endregion

    companion object {
        const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Shared by every instance and kept while the process lives; only this class can change
         * it.
         */
        @JvmStatic
        var isEditorVisible = false
            private set

        /**
         * Use this instead of the constructor so the tab group name is stored in the arguments
         * that onCreate reads.
         */
        @JvmStatic
        fun create(tabGroupName: String): LocalNews3000Fragment = LocalNews3000Fragment().also {
            it.arguments = Bundle().apply {
                putString(TAB_GROUP_NAME_KEY, tabGroupName)
            }
        }
    }
}
