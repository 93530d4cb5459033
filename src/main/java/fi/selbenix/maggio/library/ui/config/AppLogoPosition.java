/*
 * Two placements for the app logo: left or centered.
 */
package fi.selbenix.maggio.library.ui.config;

public enum AppLogoPosition {
    LEFT,
    CENTER
}
