/*
 * Binds one library group's ViewPager to a LibraryPageAdapter, a TabNavigationController and a
 * TabConfigurationProvider, and remembers the selected page per groupName in a map shared by every
 * instance. Page selections store the position and expand the app bar. An adapter reset stores -1
 * and jumps to page 0. Configuration updates narrow the visible tabs and publish them to
 * CurrentTabListHolder. Front-tab changes and AutomaticNavigationController requests (registered
 * in onResume, removed in onPause) move the pager.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.util.UUID

class LibrarySwiperViewController(
    val viewPager: ViewPager, val appBar: AppBarLayout, val localeContext: LocaleContext,
    val tabs: List<String>, val groupName: String, val userProfile: UserProfile,
    fragmentManager: FragmentManager, val context: Context,
    ss: Array<String>?, display: ProductAccessGroupDisplay?,
    val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController
    ): TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {

    companion object {
        // Remember which tab is currently selected, this value is used to load the previously
        // selected tab.
        private var selectedPagePosition: MutableMap<String, Int> = LinkedHashMap<String, Int>()
    }

    /**
     * Narrowed by onTabConfigurationUpdated; onFrontTabChanged uses its indexes as pager
     * positions.
     */
    private var visibleTabs: List<String> = tabs
    private val pageChangeListener = object: ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int
                ) {}

        override fun onPageSelected(position: Int) {
            // Remember the selected tab.
            selectedPagePosition[groupName] = position

            // Show navigation
            appBar.setExpanded(true)
        }
    }
    val libraryPageAdapter: LibraryPageAdapter
    val tabConfigurationProvider: TabConfigurationProvider
    var tabNavigationController: TabNavigationController? = null
    val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    init {
        // Seeds -1 only for a new group, so a position stored by an earlier controller survives.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }

        libraryPageAdapter = LibraryPageAdapter(localeContext, fragmentManager, context, display,
            object: LibraryPageAdapter.Callbacks {
                // Rebinds the navigation controller so it picks up the changed pages; on reset it
                // also forgets the stored page and shows the first page without animation.
                override fun onPagesChanged(reset: Boolean) {
                    tabNavigationController?.setViewPager(viewPager)
                    if (reset) {
                        selectedPagePosition[groupName] = -1
                        viewPager.setCurrentItem(0, false)
                    }
                }
            },
            ss, {
                // The adapter calls this to read the current selector; it yields false when
                // layoutSpec or its enable flag is null.
                val configSelector = ConfigSelectorHolder.currentValueObservable.value as ConfigSelector
                configSelector.layoutSpec?.enable ?: false
            }, groupName)
        viewPager.setAdapter(libraryPageAdapter)
        tabConfigurationProvider = TabConfigurationProvider(userProfile = userProfile, this,
            tabs = tabs)
        // The factory takes the adapter, so this must come after the adapter is built.
        tabNavigationController = tabNavigationControllerFactory(libraryPageAdapter)
        tabNavigationController?.setup(tabTitleProvider(), viewPager, pageChangeListener,
            userProfile.uiConfiguration, hideTabs())

        val frontTabTracker = FrontTabTracker()
        frontTabTracker.addListener(this)
        // Other code can then reach this group's tracker by groupName, and its changes come back
        // through onFrontTabChanged.
        FrontTabTrackerHolder.frontTabTrackers.put(groupName, frontTabTracker)

        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)
        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
        viewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.frontSectionChangeNotifier)

        // Only positions above 0 are applied, since -1 means none and 0 is already the pager's
        // default. A stored 2, for example, opens page 2 without animation.
        val index = selectedPagePosition[groupName] ?: 0
        if (index > 0) {
            viewPager.setCurrentItem(index, false)
        }
    }

    private fun hideTabs(): Boolean {
        // Zero or one configured tab hides the tab strip; this counts every tab, not visibleTabs.
        return tabs.count() < 2
    }

    private fun tabTitleProvider(): TabTitleProvider {
        // Placeholder for a hidden strip: one centered entry with an empty title and a transparent
        // image.
        if (hideTabs()) return object: TabTitleProvider {
            override fun getCount(): Int {
                return 1
            }

            override fun getTabGroup(position: Int): TabGroup {
                return TabGroup.TAB_GROUP_CENTER
            }

            override fun getTitle(position: Int): String? {
                return ""
            }

            override fun getTitleView(position: Int): View {
                val view = ImageView(context)
                view.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                return view as View
            }
        }

        return libraryPageAdapter.tabTitleProvider
    }

    //FrontTabTracker.Listener
    override fun onFrontTabChanged(tabId: String) {
        // indexOf returns -1 for an id that is not visible, and such an id is ignored. With
        // visibleTabs [a, c], tab c selects page 1.
        val index = visibleTabs.indexOf(tabId)
        if (index > -1) viewPager.setCurrentItem(index)
    }

    fun onPause() {
        // While paused, this group has no entry in AutomaticNavigationController.swiperScrollers.
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers.put(groupName, this)
    }

    fun onSwiperDidAppear() {
        val position = selectedPagePosition[groupName] ?: 0
        // A stored -1 (no selection yet) is reported as page 0.
        libraryViewPagerEventWriter.onPageSelected(if (position == -1) 0 else position)
    }

    //TabConfigurationProvider.UpdateListener
    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        // The adapter is updated first. The filter keeps the order of tabs, so tabs [a, b, c] with
        // configuration ids [c, a] give visibleTabs [a, c].
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)
        visibleTabs = tabs.filter { tabId ->
            tabConfigurations.map { it.identifier }.contains(tabId)}
        // Adds or replaces this group's entry and keeps other groups' entries.
        CurrentTabListHolder.tabsConfiguration = CurrentTabListHolder.tabsConfiguration + (groupName to tabConfigurations)
    }

    override fun showTabFor(tabId: String) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        // POSITION_NONE means the adapter has no page for this id, so the pager stays where it is.
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }
        viewPager.setCurrentItem(position, true)
    }

    /**
     * Does the same lookup as the other overload, then scrolls the target page to an issue. The
     * callback runs only when the page is an IssueViewDisplayer.
     */
    override fun showTabFor(tabId: String, scrollingToId: UUID, callback: () -> Unit) {
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }
        viewPager.setCurrentItem(position, true)
        // Returns the page object at the new position so its type can be checked.
        val view = libraryPageAdapter.instantiateItem(viewPager, position)
        if (view is IssueViewDisplayer) {
            //Add slight delay to see selected cell.
            val handler = Handler()
            handler.postDelayed(Runnable {
                view.scrollToDisplayIssue(scrollingToId.toString())
                callback()
            }, 250)
        }
    }
}
