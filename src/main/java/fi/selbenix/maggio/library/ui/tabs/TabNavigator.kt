/*
 * The pager, theme and title provider are given separately. In SlidingTabLayout each of these
 * setters rebuilds the tabs, so they may come in any order.
 */
package fi.selbenix.maggio.library.ui.tabs

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * A view that shows the pager's tabs and moves the pager when a tab is chosen.
 */
interface TabNavigator {
    fun setViewPager(viewPager: ViewPager)

    fun setTheme(theme: TabNavigatorTheme)

    fun setTabTitleProvider(tabTitleProvider: TabTitleProvider)

    fun setOnPageChangeListener(onPageChangeListener: ViewPager.OnPageChangeListener)

    fun setTapToScrollToTopListener(listener: TapToScrollToTopListener)
}
