/*
 * Maps an optional ad placement mode string to EpaperAdPlacementMode by upper-casing it; null or
 * unknown names fall back to PREPLACED.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.common.Log

fun getEpaperAdPlacementMode(adPlacementMode: String?): EpaperAdPlacementMode {
    adPlacementMode?.let {
        try {
            return EpaperAdPlacementMode.valueOf(adPlacementMode.uppercase())
        } catch (e: Exception) {
            Log.info("Unsupported ad placement mode $adPlacementMode")
        }
    }
    return EpaperAdPlacementMode.PREPLACED
}
