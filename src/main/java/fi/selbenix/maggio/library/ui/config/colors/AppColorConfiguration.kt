/*
 * Groups the colour values for the library, news, issue, product and button screens into one
 * immutable value, with the tab bar and reader colours nested as their own configuration objects.
 */
package fi.selbenix.maggio.library.ui.config.colors

data class AppColorConfiguration(
    val newsTitleColor: Int,
    val libraryTintColor: Int,
    val newsBackgroundColor: Int,
    val thumbnailTitleColor: Int,
    val libraryBackgroundColor: Int,
    val productBackgroundColor: Int,
    val primaryButtonTextColor: Int,
    val primaryButtonTintColor: Int,
    val purchaseButtonTextColor: Int,
    val purchaseButtonTintColor: Int,
    val mainIssuesBackgroundColor: Int,
    val secondaryIssuesTitleColor: Int,
    val issueDetailBackgroundColor: Int,
    val primaryButtonBackgroundColor: Int,
    val purchaseButtonBackgroundColor: Int,
    val secondaryIssuesBackgroundColor: Int,
    val primaryButtonDisabledTextColor: Int,
    val purchaseButtonDisabledTextColor: Int,
    val librarySegmentedControlTintColor: Int,
    val primaryButtonHighlightedTextColor: Int,
    val purchaseButtonHighlightedTextColor: Int,
    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration
)
