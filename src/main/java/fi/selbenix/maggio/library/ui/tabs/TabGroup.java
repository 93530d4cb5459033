package fi.selbenix.maggio.library.ui.tabs;

/**
 * Groups tabs by their horizontal position: left, center or right.
 */
public enum TabGroup {

    /**
     * Tabs on the left side.
     */
    TAB_GROUP_LEFT,

    /**
     * Tabs at the center.
     */
    TAB_GROUP_CENTER,

    /**
     * Tabs on the right side.
     */
    TAB_GROUP_RIGHT,
}
