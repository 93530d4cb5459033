/*
 * Groups the eight packed ARGB color integers that style a tab bar: its background, its tint, the
 * selection view and its background, and the title and tint colors for selected and unselected
 * items.
 */
package fi.selbenix.maggio.library.ui.config.colors

import androidx.annotation.ColorInt

data class TabBarColorConfiguration (
    @param:ColorInt val tabBarBackgroundColor: Int,
    @param:ColorInt val tabBarTintColor: Int,
    @param:ColorInt val tabBarSelectionViewColor: Int,
    @param:ColorInt val tabBarSelectedItemTitleColor: Int,
    @param:ColorInt val tabBarSelectedItemTintColor: Int,
    @param:ColorInt val tabBarUnselectedItemTintColor: Int,
    @param:ColorInt val tabBarUnselectedItemTitleColor: Int,
    @param:ColorInt val tabBarSelectionViewBackgroundColor: Int
)
