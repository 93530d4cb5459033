/*
 * A news search screen. onCreate builds a SearchNewsInteractor from the URL template argument and
 * subscribes to its contentAvailable stream, sending each delivered feed to a
 * News3000ListController. That controller is built only after the view has been posted, so results
 * that arrive earlier are dropped by the null-safe calls. Submitting in the SearchView starts a
 * search through the interactor, and clearing the text empties the list. The last query and feed
 * live in companion fields, so a recreated fragment can put them back. A light gray background
 * marks an idle or empty list, and white marks a list with results.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SearchNewsFragment : Fragment(), TabVisibility {
    private var userProfile: UserProfile? = null
    private var newsAccess: NewsAccess? = null
    private var newsListViewController: News3000ListController? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var interactor: SearchNewsInteractor? = null
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    /**
     * Null when no factory is registered. Article taps then only show the loading view model.
     */
    private val articleOpener = NewsArticleOpener.factory?.newArticleOpener()
    private var tabGroupId: String? = null
    private var tabGroupConfig: TabGroupConfig? = null
    /**
     * Resolved asynchronously through a callback in onCreate, not read directly.
     */
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.tabGroupConfigProvider
    private var searchView: SearchView? = null

    companion object {
        const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        /**
         * Companion state is shared by every instance and outlives any single fragment, which lets
         * onCreateView and configureListController restore it after recreation.
         */
        var currentQuery: String = ""
        var currentFeed: NewsFeed? = null
        /**
         * Keeping the arguments in a Bundle lets the framework hand them back when it recreates
         * the fragment.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String) = SearchNewsFragment().apply {
            arguments = Bundle().apply {
                putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
                putString(TAB_GROUP_NAME_KEY, tabGroupName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserProfile.newInstance(context)?.also { userProfile ->
            this.userProfile = userProfile
        }

        // The interactor below reads tabGroupConfig right after this call. It gets a search feed
        // id only if this callback has already run by then.
        tabGroupConfigProvider.get { provider ->
            tabGroupConfig = provider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }
        // The tab group id and the name passed to getGroupConfig come from the same argument key.
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)

        arguments?.getString(URL_SEARCH_TEMPLATE)?.also { urlTemplate ->
            // Responsible for powering the fragment's data
            interactor = SearchNewsInteractor(
                urlTemplate,
                tabGroupConfig?.searchFeedId
            ).apply {
                // TODO: errors?
                contentAvailable.subscribeBy { item ->
                    val newsFeed = item.feed
                    // Each result replaces the view model, updates the feed and scrolls to the
                    // top. This stays a no-op until configureListController has built the
                    // controller.
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(newsFeed))
                    newsListViewController?.onFeedUpdated(newsFeed)
                    newsListViewController?.scrollToTop()
                    // An items array of size 0 counts as "no results" and gets gray plus a toast.
                    // A null items array or any non-empty array turns the list white.
                    if (newsFeed?.items != null && newsFeed.items?.size == 0) {
                        setInactiveColor()
                        showEmptyResultsToast()
                    } else {
                        setActiveColor()
                    }
                    // Remembered so a later view can show these results again without a new
                    // request.
                    currentFeed = newsFeed
                }.disposeIn(disposeBag)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        view.findViewById<SearchView>(R.id.m_search_news_search_view)?.apply {
            // The query listener is attached only afterwards in configureSearchView, so restoring
            // the text here does not trigger onQueryTextChange. Passing false avoids a submit.
            setQuery(currentQuery, false)
        }
        searchView = configureSearchView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers building the controller until after the current message, once the view is
        // attached and laid out.
        view.post {
            // Configure the list controller once the view has been posted to the message queue
            configureListController(view)
        }
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        // The controller is told it disappeared before the results subscription goes, so no late
        // feed reaches it after teardown.
        newsListViewController?.viewDidDisappear()
        // Releases the results subscription made in onCreate.
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        newsListViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        newsListViewController?.onResume()
    }

    override fun onDestroyView() {
        // Dropping the reference stops onTabDidBecomeVisible from touching a detached view.
        searchView = null
        newsListViewController?.onDestroyView()
        // Only the view-bound subscriptions are released here; clear keeps the bag reusable for a
        // view recreated on the same instance, and the results subscription lives until onDestroy.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    /**
     * The keyboard is raised only when both the visible field and the stored query are empty.
     * Posting lets the focus request finish before the input method is asked.
     */
    override fun onTabDidBecomeVisible() {
        searchView?.let { sv ->
            if (sv.query != null && sv.query.isEmpty() && currentQuery.isEmpty()) {
                sv.requestFocus()
                sv.post {
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.toggleSoftInput(2, 0)
                }
            }
        }
    }

    /**
     * The controller is built only with an activity, a profile and a news tab that carries a feed
     * config. Otherwise newsListViewController stays null and every call made through it does
     * nothing.
     */
    private fun configureListController(view: View) {
        activity?.also { activity ->
            userProfile?.tabConfigurations?.firstOrNull {
                it.isNewsTab()
            }?.newsFeedConfig?.also { newsFeedConfig ->
                userProfile?.also { profile ->
                    newsAccess = NewsAccess(
                        freeFullArticleAccess = newsFeedConfig.freeFullArticleAccess,
                        allAccessEntitlementProductTags = arrayOf(),
                        entitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider,
                        accessEntitlements = newsFeedConfig.accessEntitlementsList
                    )

                    // First match wins. With no searchFeedId but a tabGroupId of "sports", the id
                    // is "sports". The trailing elvis turns the nullable result of the re-read
                    // properties into a non-null String.
                    val searchFeedId = when {
                        tabGroupConfig?.searchFeedId != null -> tabGroupConfig?.searchFeedId
                        tabGroupId != null -> tabGroupId
                        tabGroupConfig?.name != null -> tabGroupConfig?.name
                        else -> "search"
                    } ?: "search"

                    // The same search feed id serves as both group and id. Pull-to-refresh reloads
                    // through the interactor when a connection exists and otherwise cancels the
                    // spinner.
                    News3000ListController(
                        activity = activity,
                        newsAccess = newsAccess!!,
                        userProfile = profile,
                        feedConfiguration = newsFeedConfig,
                        groupId = searchFeedId,
                        id = searchFeedId,
                        view = view,
                        feedUrl = null,
                        forcedBackTitle = tabGroupConfig?.name,
                        precacheImages = false,
                        articleOpener = { articleItem ->
                            newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                            articleOpener?.openSearchResultArticle(articleItem) {
                                // When opening finishes, the loading state set on tap is replaced
                                // by an empty loaded view model.
                                newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                            }
                        },
                        requestFeedRefresh = {
                            runIfInternet(context, run = {
                                interactor?.refresh()
                            }, runElse = {
                                newsListViewController?.cancelRefreshing()
                            })
                        },
                        bannerAdViewProvider = null
                    ).also { newsListViewController = it }.apply {
                        // This guy will be displayed by default, until the user performs a Search
                        setViewModel(ViewModel.newLoadedViewModel(null))
                        // The stored feed is shown again only while a query is also stored, so a
                        // blank search field starts with an empty list.
                        if (currentFeed != null && currentQuery.isNotEmpty()) {
                            onFeedUpdated(currentFeed)
                        }
                        viewDidAppear()
                        setInactiveColor()
                        // External links from the list open in the browser. This subscription is
                        // tied to the view and ends in onDestroyView.
                        externalUrlOpenObservable.subscribeBy { url ->
                            context?.let {
                                CommonIntentLauncher.openUrlInExternalBrowser(
                                    url.toString(),
                                    it
                                )
                            }
                        }.disposeIn(viewDisposeBag)
                    }
                }
            }
        }
    }

    /**
     * Returns the SearchView after styling it and wiring the query listener. onCreateView stores
     * it in searchView.
     */
    private fun configureSearchView(
        view: View
    ) = view.findViewById<SearchView>(R.id.m_search_news_search_view).also { searchView ->
        customizeSearchView(searchView)

        // Handles query edits and submissions
        view.findViewById<SearchView>(R.id.m_search_news_search_view).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Shows loading before the request so the list reflects the pending search. Returning
            // true marks the submit as handled.
            override fun onQueryTextSubmit(query: String): Boolean {
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                interactor?.update(query)
                view.findViewById<SearchView>(R.id.m_search_news_search_view).clearFocus()
                currentQuery = query
                return true
            }

            // Emptying the field clears the list and returns true. Any other text only updates
            // currentQuery without searching and returns false, so a restore can show typed but
            // unsubmitted text next to the last fetched feed.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    newsListViewController?.onFeedUpdated(
                        NewsFeed(
                            items = arrayOf()
                        )
                    )
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                } else {
                    currentQuery = newText
                }
                return false
            }
        })
    }

    private fun customizeSearchView(
        searchView: SearchView
    ) {
        // Shows a submit button next to the query field
        searchView.isSubmitButtonEnabled = true

        // The hint text that appears even before the user enters any text
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(Color.WHITE)
    }

    private fun setInactiveColor() {
        // An opaque light gray given as an ARGB literal. The literal is a Long because it exceeds
        // the Int range, and toInt keeps the bit pattern the color API expects.
        newsListViewController?.setBackgroundColor(0xFFF0F0F0.toInt())
    }

    private fun showEmptyResultsToast() {
        val noResultsText = LocaleContextHolder.INSTANCE.localeContext
            .getString(R.string.ui_news_search_empty_result)
        // Uses the activity as context; the string comes from the same locale context as the
        // search hint.
        val noResultsToast = Toast.makeText(activity, noResultsText, Toast.LENGTH_LONG)
        // Centered with no offset so the message stays clear of the search field.
        noResultsToast.setGravity(Gravity.CENTER, 0, 0)
        noResultsToast.show()
    }
}
