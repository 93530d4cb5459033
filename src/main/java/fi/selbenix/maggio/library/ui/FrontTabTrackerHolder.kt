/*
 * Process-wide map from string key to FrontTabTracker, keeping insertion order.
 */
package fi.selbenix.maggio.library.ui

import java.util.LinkedHashMap

object FrontTabTrackerHolder {
    var frontTabTrackers: MutableMap<String, FrontTabTracker> = LinkedHashMap()
}
