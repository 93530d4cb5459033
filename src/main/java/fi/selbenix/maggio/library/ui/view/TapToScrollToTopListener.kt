/*
 * As a fun interface, it can be passed as a Kotlin lambda.
 */
package fi.selbenix.maggio.library.ui.view

/**
 * Told when the user taps the tab bar's title or logo to scroll the page to its top.
 */
fun interface TapToScrollToTopListener {
    fun onTapToScrollToTop()
}
