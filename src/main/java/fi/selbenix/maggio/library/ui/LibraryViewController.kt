/*
 * Built once per library view: init turns the config into Group records, hands their tabs to a
 * TabBarController and hides the bar when there is only one group. Navigation goes through
 * showGroupOf, which finds the group listing a tab id, selects its bar item and polls
 * AutomaticNavigationController's scroller registry on the main thread until that group's swiper
 * is ready. onDestroyView must be called so pending polls are dropped before the views go away.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.keskisuomalainen.areader.R
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.localnews.LocalNewsFragment
import fi.selbenix.maggio.library.model.CurrentTabListHolderKt
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.SearchNewsFragment
import java.util.UUID

/**
 * Builds the library's tab groups into the bottom bar. Each tab group of the app config becomes a
 * bar item: a swiper of its tabs, an editable local news feed or a news search. Without tab groups
 * the library is one swiper of every configured tab plus the special tabs (bookmarks and
 * downloads only with Maggio), and the bar is hidden.
 *
 * useN3KLayouts (the layout spec is enabled) makes editable feeds use the N3K layouts.
 */
class LibraryViewController(
    activity: Activity,
    fragmentManager: FragmentManager,
    private val bottomNavigationView: BottomNavigationView,
    private val tabConfigurations: List<TabConfiguration>,
    tabGroupConfigurations: List<TabGroupConfig>?,
    isMaggioEnabled: Boolean,
    private val useN3KLayouts: Boolean
) {
    /**
     * name is null for the fallback library group; tabIds is the list searched when navigating to
     * a tab.
     */
    private class Group(val name: String?, val tabIds: List<String>, val tab: ITab)

    private val groups: List<Group>
    private val tabBarController: TabBarController
    /**
     * Carries the scroller polls; onDestroyView clears it so no poll outlives the view.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        // An empty group list counts as null, so there is always at least one group and first()
        // below cannot throw.
        groups = if (tabGroupConfigurations.isNullOrEmpty()) {
            listOf(libraryGroup(activity, isMaggioEnabled))
        } else {
            // Bar ids start at 1 and follow config order, e.g. three groups get ids 1, 2 and 3;
            // the fallback group also uses 1.
            tabGroupConfigurations.mapIndexed { index, config -> group(activity, index + 1, config) }
        }

        // One group needs no bar, so a config with a single tab group also hides it.
        bottomNavigationView.visibility = if (groups.size > 1) View.VISIBLE else View.GONE
        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomNavigationView,
            null,
            R.id.m_library_tabs_container,
            groups.map { it.tab },
            groups.first().tab,
            null,
            true
        )
    }

    private fun libraryGroup(activity: Activity, isMaggioEnabled: Boolean): Group {
        val tabIds = ArrayList(tabConfigurations.map { it.identifier })
        val specialTabs = if (isMaggioEnabled) {
            listOf(SpecialTabsConfiguration.BOOKMARKS, SpecialTabsConfiguration.DOWNLOADS, SpecialTabsConfiguration.SETTINGS)
        } else {
            listOf(SpecialTabsConfiguration.SETTINGS)
        }
        // Special tabs the config already lists keep their configured place and are not added
        // twice, e.g. tabs news and SETTINGS stay as they are without Maggio, and gain BOOKMARKS
        // and DOWNLOADS after them with it.
        specialTabs.filterNot { tabIds.contains(it) }.forEach { tabIds.add(it) }

        // The title is empty because this single group always has its bar hidden.
        val localInfo = ITab.LocalInfo("", defaultIcon(activity))
        return Group(null, tabIds, LibraryTab(1, localInfo, LibrarySwiperFragment.create(tabIds, null)))
    }

    private fun group(activity: Activity, id: Int, config: TabGroupConfig): Group {
        val fragment: Fragment = when (config.type) {
            // A group without tabs gets an empty swiper list rather than null.
            TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(ArrayList(config.tabs.orEmpty()), config.name)
            TabGroupConfig.Type.EDITABLE_FEED ->
                if (useN3KLayouts) LocalNews3000Fragment.create(config.name) else LocalNewsFragment.create(config.name)
            // A SEARCH group requires searchBaseUrl; a missing one throws while the controller is
            // being built.
            TabGroupConfig.Type.SEARCH -> SearchNewsFragment.create(config.searchBaseUrl!!, config.name)
        }
        // The icon is an image of the asset pack; without one the default icon is shown.
        val icon = AssetPackHolder.assetPack?.getDrawable(config.icon) ?: defaultIcon(activity)
        return Group(config.name, config.tabs.orEmpty(), LibraryTab(id, ITab.LocalInfo(config.name, icon), fragment))
    }

    private fun defaultIcon(activity: Activity) = ContextCompat.getDrawable(activity, R.drawable.m_tab_group_icon)!!

    /**
     * Shows the tab group holding the tab, then the tab itself.
     */
    fun showTab(tabIdentifier: String) {
        showGroupOf(tabIdentifier) { it.showTabFor(tabIdentifier) }
    }

    /**
     * Shows the first tab that lists the product tag (one of all its issues first) and scrolls it to the issue; completion runs
     * once the issue is in view. Nothing is shown when no tab lists the product.
     */
    fun showProduct(productTag: String, issueId: UUID, completion: () -> Unit) {
        // A tab of all the product's issues (ProductsFragment) can scroll to the issue and open it.
        val tab = tabConfigurations.firstOrNull { it.productTags?.contains(productTag) == true }
            ?: tabConfigurations.firstOrNull { it.showsProduct(productTag) }
        // The first pass prefers tabs listing the tag in productTags; only then are main and
        // secondary tags searched, so a tab with the tag as a secondary tag wins only when no tab
        // has it in productTags.
        if (tab == null) {
            Log.warn("No tab shows product $productTag")
            return
        }
        val tabIdentifier = tab.identifier
        // completion is handed to the scroller only, so it never runs when no group or no scroller
        // is found.
        showGroupOf(tabIdentifier) { it.showTabFor(tabIdentifier, issueId, completion) }
    }

    fun onDestroyView() {
        // Clearing first stops any pending poll from acting on a tab bar that is being destroyed.
        handler.removeCallbacksAndMessages(null)
        tabBarController.onDestroyView()
    }

    private fun TabConfiguration.showsProduct(productTag: String): Boolean =
        productTags?.contains(productTag) == true ||
            mainProductTags?.contains(productTag) == true ||
            secondaryProductTags?.contains(productTag) == true

    private fun showGroupOf(tabIdentifier: String, action: (SwiperScroller) -> Unit) {
        val group = groups.firstOrNull { it.tabIds.contains(tabIdentifier) }
        if (group == null) {
            Log.warn("No tab group holds tab $tabIdentifier")
            return
        }
        // Selecting the bar item makes the tab bar show the group.
        if (bottomNavigationView.selectedItemId != group.tab.id) {
            bottomNavigationView.selectedItemId = group.tab.id
        }
        // When the scroller is already registered, the action runs at once within this call,
        // without a post.
        withSwiperScroller(CurrentTabListHolderKt.groupIdOrDefault(group.name), SCROLLER_WAIT_ATTEMPTS, action)
    }

    /**
     * A group's swiper registers its scroller when it resumes, which for a group just created is
     * after this call; until then the lookup is retried.
     */
    private fun withSwiperScroller(groupId: String, attemptsLeft: Int, action: (SwiperScroller) -> Unit) {
        val scroller = AutomaticNavigationController.swiperScrollers[groupId]
        if (scroller != null) {
            action(scroller)
        } else if (attemptsLeft > 0) {
            // At most 20 retries 100 ms apart, so a swiper has about two seconds to register
            // before the request is dropped with a warning.
            handler.postDelayed({ withSwiperScroller(groupId, attemptsLeft - 1, action) }, SCROLLER_WAIT_MILLIS)
        } else {
            Log.warn("No swiper for tab group $groupId")
        }
    }

    companion object {
        private const val SCROLLER_WAIT_ATTEMPTS = 20
        private const val SCROLLER_WAIT_MILLIS = 100L
    }
}
