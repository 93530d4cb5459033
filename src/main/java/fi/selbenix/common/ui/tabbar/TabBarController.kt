/*
 * Keeps one fragment per tab in a container and lets a bottom navigation bar or a top tab layout
 * switch between them by hiding one fragment and showing another. The init block fills the chosen
 * bar from the tab list, attaches a selection listener, then builds or recovers the tab fragments.
 * A tap goes through selectTab to showTab, which either pops the current tab to its root or shows
 * the page at the tab's index in tabs. The bar is then synced back to the shown tab. pages,
 * currentTab and currentFragment are the shared state; once onDestroyView clears them, switching
 * does nothing.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import com.google.android.material.tabs.TabLayout

internal class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * Filled by configureTabs and read by index in switchToTab, so entry i belongs to tabs[i] when
     * built by createTabs; null before setup and after onDestroyView.
     */
    private var pages: List<Fragment>? = null
    private var currentTab: ITab? = null
    private var currentFragment: Fragment? = null

    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { menuItem ->
            return@OnNavigationItemSelectedListener selectTab(menuItem.itemId)
        }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tabLayoutTab: TabLayout.Tab?) {
            val id = tabLayoutTab?.tag
            if (id is Int) {
                selectTab(id)
            }
        }

        override fun onTabUnselected(tabLayoutTab: TabLayout.Tab?) {}

        override fun onTabReselected(tabLayoutTab: TabLayout.Tab?) {
            // tapping the selected tab again pops it to its root
            popCurrentTabToRoot()
        }
    }

    init {
        // Exactly one bar must be supplied: both or neither throws IllegalStateException before
        // any view is touched.
        check((bottomTabBar != null) != (topTabBar != null))
        bottomTabBar?.let {
            it.labelVisibilityMode =
                if (showLabels) LabelVisibilityMode.LABEL_VISIBILITY_LABELED
                else LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
            // The menu is cleared first so that its items come only from tabs, and each item's
            // order is its index in tabs.
            it.menu.clear()
            tabs.forEachIndexed { i, tab ->
                val tabInfo = tab.identifierInfo
                if (tabInfo != null) {
                    val menuItem = it.menu
                        .add(Menu.NONE, tab.id, i, tabInfo.titleId)
                        .setIcon(tabInfo.iconId)

                    // When identifierInfo produced an item, the localInfo branch is skipped; a tab
                    // with neither gets no menu item.
                    if (menuItem != null) {
                        return@forEachIndexed
                    }
                }

                val menuItem = tab.localInfo
                if (menuItem != null) {
                    it.menu
                        .add(Menu.NONE, tab.id, i, menuItem.title)
                        .setIcon(menuItem.icon)
                }
            }

            it.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        }

        topTabBar?.let {
            tabs.forEach { tab ->
                tab.identifierInfo?.let { tabInfo ->
                    it.newTab().apply {
                        text = it.context.resources.getText(tabInfo.titleId)
                        // The tag carries the tab id that the top bar's listener reads back and
                        // hands to selectTab.
                        tag = tab.id
                    }.also(it::addTab)
                }
            }

            it.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }

        configureTabs(tabs, initialTab)
    }

    fun hasTab(tab: ITab): Boolean {
        return tabs.contains(tab)
    }

    private fun configureTabs(tabs: List<ITab>, firstTab: ITab) {
        val fm = fragmentManager ?: return
        // An empty manager means a first start, so the pages are created. Otherwise the manager's
        // existing fragments are reused, and the first non-hidden one becomes current unless one
        // is already set.
        val fragments = if (fm.fragments.isEmpty()) {
            createTabs(tabs)
        } else {
            fm.fragments.also {
                if (currentFragment == null) {
                    currentFragment = it.firstOrNull { f -> !f.isHidden }
                }
            }
        }
        pages = fragments

        // A recovered TabFragment keeps its tab. That tab is shown with reselect false so it isn't
        // popped to root just because it matches currentTab. first throws if the id is not in
        // tabs.
        val tabId = (currentFragment as? TabFragment)?.tabId
        if (tabId != null) {
            showTab(this.tabs.first { it.id == tabId }, reselect = false)
        } else {
            showTab(firstTab)
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        val fm = fragmentManager ?: return emptyList()
        val fragments = tabs.map { tab ->
            TabFragment.create(tab.fragment(), tab)
        }
        // Each page is added and hidden in its own transaction; commit only schedules the work, so
        // the pages are not attached yet when this returns.
        fragments.forEach { fragment ->
            fm.beginTransaction()
                .add(containerId, fragment)
                .hide(fragment)
                .commit()
        }
        return fragments
    }

    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    fun checkTabBarState() {
        // Maps the bottom bar's selected id back to a tab. If that tab is already current, showTab
        // pops it to root because reselect defaults to true; first throws if no tab has that id.
        bottomTabBar?.selectedItemId?.let { id ->
            val tab = tabs.first { it.id == id }
            showTab(tab)
        }
    }

    private fun selectTab(menuItemId: Int): Boolean {
        // Returning false for an unknown id tells the bottom bar not to mark the item as selected;
        // the listener only hears about real tab switches.
        val tab = tabs.firstOrNull { it.id == menuItemId } ?: return false
        showTab(tab)
        tabSelectionListener?.onTabSelected(activity, tab)
        return true
    }

    private fun showTab(tab: ITab, reselect: Boolean = true) {
        // With reselect true, choosing the tab that is already shown, for example a second tap on
        // its bottom item, returns its stack to the root instead of switching.
        if (tab == currentTab && reselect) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    private fun switchToTab(tab: ITab) {
        val fm = fragmentManager ?: return
        val tabHidingFragment = currentFragment
        val tabIndex = tabs.indexOf(tab)
        val tabShowingFragment = pages?.get(tabIndex) ?: return

        // The outgoing fragment is hidden and the new one shown in one transaction. The fields are
        // updated right after commit, before the transaction has run.
        fm.beginTransaction().apply {
            if (tabHidingFragment != null) {
                hide(tabHidingFragment)
            }
            show(tabShowingFragment)
        }.commit()
        currentFragment = tabShowingFragment
        currentTab = tab
        if (tabShowingFragment is TabVisibility) {
            tabShowingFragment.onTabDidBecomeVisible()
        }

        updateTabBarIfNeeded(tabIndex)
    }

    private fun updateTabBarIfNeeded(newTabIndex: Int) {
        // the listener is detached while selecting so that the change doesn't call selectTab again
        topTabBar?.apply {
            if (selectedTabPosition != newTabIndex) {
                removeOnTabSelectedListener(onTopTabBarItemSelectedListener)
                getTabAt(newTabIndex)?.select()
                addOnTabSelectedListener(onTopTabBarItemSelectedListener)
            }
        }

        bottomTabBar?.apply {
            // The bottom bar is compared by item id while the top bar is compared by position,
            // both taken from tabs[newTabIndex].
            val newTabId = tabs[newTabIndex].id
            if (selectedItemId != newTabId) {
                setOnNavigationItemSelectedListener(null)
                selectedItemId = newTabId
                setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
            }
        }
    }

    fun openFragment(fragment: Fragment) {
        // Requires the current fragment to be a TabFragment; if it is null or another type, the
        // cast throws ClassCastException.
        val tabFragment = currentFragment as TabFragment
        tabFragment.replaceFragment(fragment, addToBackStack = true)
    }

    fun popAllTabsToRoot() {
        // Pages that are not TabFragments are skipped.
        pages?.forEach {
            if (it is TabFragment) it.popToRoot()
        }
    }

    private fun popCurrentTabToRoot() {
        val currentTabFragment = currentFragment
        if (currentTabFragment != null && currentTabFragment is TabFragment) {
            currentTabFragment.popToRoot()
        }
    }
}
