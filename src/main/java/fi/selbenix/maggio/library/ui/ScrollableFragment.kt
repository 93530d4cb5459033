/*
 * Lets a caller reset any tab page without knowing which view inside it scrolls.
 */
package fi.selbenix.maggio.library.ui

/**
 * A tab page that can scroll back to its top, e.g. when its tab title is tapped.
 */
interface ScrollableFragment {
    fun resetScroll()
}
