/*
 * Keeps one shared tracker, which stays null until configure runs; each configure call replaces it
 * and loses earlier screen history.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics

object PreviousScreenAnalyticsDataTrackerHolder {
    var tracker: PreviousScreenAnalyticsDataTracker? = null
        private set

    fun configure(analytics: LibraryAnalytics) {
        tracker = PreviousScreenAnalyticsDataTracker(analytics)
    }
}
