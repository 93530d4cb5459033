/*
 * Two color modes, DARK and LIGHT, declared in that order.
 */
package fi.selbenix.maggio.library.n3k;

public enum ColorMode {
    DARK,
    LIGHT
}
