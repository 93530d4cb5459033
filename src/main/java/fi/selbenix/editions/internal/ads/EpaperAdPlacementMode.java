/*
 * Two ad placement modes for epaper editions: PREPLACED and DYNAMIC.
 */
package fi.selbenix.editions.internal.ads;

public enum EpaperAdPlacementMode {
    PREPLACED,

    DYNAMIC,
}
