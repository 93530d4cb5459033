/*
 * Bundles the tab navigator's colours, indicator thickness, selected and unselected title styles
 * and bar padding into one immutable value with data-class equality and copy.
 */
package fi.selbenix.maggio.library.ui.tabs

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

data class TabNavigatorTheme(
    val backgroundColor: Int,
    val selectedIndicatorColor: Int,
    val selectedIndicatorThickness: Float,
    val selectionViewBackgroundColor: Int,
    val selectedItemTitleStyle: TextViewStyle,
    val unselectedItemTitleStyle: TextViewStyle,
    val tabBarViewTopPadding: Int,
    val tabBarViewBottomPadding: Int
)
