package fi.selbenix.maggio.library.ui.config

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * Tab bar look shared by the UI; sizes are in DP and must be converted to pixels before use.
 */
data class AppUiConfiguration (
    /**
     * The height of the selected tab indicator
     */
    val tabBarSelectedIndicatorHeightDP: Int,

    /**
     * Padding top in the Tab Bar
     */
    val tabBarViewTopPaddingDP: Int,

    /**
     * Padding bottom in the Tab Bar
     */
    val tabBarViewBottomPaddingDP: Int,

    /**
     * The Text Style for the selected tab
     */
    val tabBarSelectedItemTitleStyle: TextViewStyle,

    /**
     * The Text Style for unselected tabs
     */
    val tabBarUnselectedItemTitleStyle: TextViewStyle
)
