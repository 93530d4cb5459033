/*
 * Holds no state of its own: each function passes one value straight to the matching setter on the
 * Maggio instance it is given, and returns nothing.
 */
package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

/**
 * Sets the reader options that the SDK decides and the reader's own configuration doesn't take.
 */
object MaggioPrivateApi {
    /** With dynamic ad placement the ads preplaced in the pages are left out. */
    fun injectPreplacedAdsMode(maggio: Maggio, disablePreplacedAds: Boolean) {
        maggio.setDisablePreplacedAds(disablePreplacedAds)
    }

    /**
     * The flag is passed on as given, with no default applied here.
     */
    fun injectEnableCrosswords(maggio: Maggio, enableCrosswords: Boolean) {
        maggio.setEnableCrosswords(enableCrosswords)
    }

    fun injectBookmarksGateway(maggio: Maggio, bookmarksGateway: BookmarksGateway) {
        maggio.setBookmarksGateway(bookmarksGateway)
    }
}
