/*
 * Scrolls the page currently shown in a ViewPager back to the top by looking up its fragment in
 * the adapter by index and calling its reset.
 */
package fi.selbenix.maggio.library.ui.view

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

public class LibraryPageScroller(
    private val viewPager: ViewPager,
    private val libraryPageAdapter: LibraryPageAdapter
) {

    public fun scrollCurrentPageToTop() {
        val currentIndex = viewPager.currentItem
        val fragment: Fragment? = libraryPageAdapter.getFragmentAt(currentIndex)

        // Pages with no fragment at that index or whose fragment is not a ScrollableFragment are
        // left alone.
        if (fragment != null && ScrollableFragment::class.java.isInstance(fragment)) {
            (fragment as ScrollableFragment).resetScroll()
        }
    }
}
