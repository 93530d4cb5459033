/*
 * The host fills in context and the consent strings, then calls createAdView once per slot and
 * drives the returned AdViewContainer. Sizes are density-independent: a 320 by 50 dp slot is
 * passed as 320 and 50 on every screen.
 */
package fi.selbenix.common

import android.content.Context

/**
 * A source of banner ads registered under its id. Ad networks named in the app's resources are
 * created through a constructor taking their configuration string.
 */
interface AdViewProvider {
    val id: String

    /**
     * The consent strings of the user's privacy choice, passed on to the ad requests.
     */
    var iabConsentString: String?
    var usPrivacyConsentString: String?

    /**
     * No ad view can be made while this is null.
     */
    var context: Context?

    /**
     * Returns null when the provider has no ad for the data and the size of the slot.
     */
    fun createAdView(adData: String, viewWidthInDp: Int, viewHeightInDp: Int): AdViewContainer?
}
