package fi.selbenix.maggio.library.ui.config;

/**
 * How the app's top-level navigation is presented.
 */
public enum NavigationMode {
    AUTO,
    TABBED,
    MENU
}
