/*
 * On each new-screen navigation reported by ScreenTracker, stores a new random UUID as the
 * "ScreenId" external analytics attribute.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

class ScreenIdCoordinator: ScreenTracker.ScreenTrackerListener {
    override fun onUserNavigatedToNewScreen() {
        val screenId = UUID.randomUUID().toString()
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to screenId))
    }
}
