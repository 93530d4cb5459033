package fi.selbenix.maggio.library.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
* tracks the previous analytics data sent. only analytics data that is actually
* different than the current one is tracked as the previous analytics data
**/

class PreviousScreenAnalyticsDataTracker(private val analytics: LibraryAnalytics) {

    companion object {
        const val PREVIOUS_ANALYTICS_DATA_KEY = "previous_analytics_data"
    }

    private var currentAnalyticsData: String? = null
    var currentSectionFrontAnalyticsData: String? = null
    private var previousAnalyticsData: String? = null

    fun userDidNavigateToScreenWithAnalyticsData(newAnalyticsScreenData: String?) {
        // Snapshot of the screen being left; it becomes the previous-data attribute below.
        val oldPrevious = currentAnalyticsData

        // Navigating to identical data is a no-op, so the previous entry keeps pointing at a
        // genuinely different screen.
        currentAnalyticsData?.let { if(it == newAnalyticsScreenData) return }

        previousAnalyticsData = currentAnalyticsData
        currentAnalyticsData = newAnalyticsScreenData

        // The stored string is parsed as JSON into a map; data that is not a JSON object removes
        // the attribute, as on a first navigation.
        oldPrevious?.let {
            val previousAnalyticsDataMap = try {
                ObjectMapper().readValue(it, HashMap::class.java)
            } catch (e: Exception) {
                analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
                return
            }
            val attribute = mapOf(PREVIOUS_ANALYTICS_DATA_KEY to previousAnalyticsDataMap)
            analytics.addExternalAttributes(attribute)
        } ?: run {
            // First navigation has no earlier screen, so any leftover attribute is removed.
            analytics.removeExternalAttribute(PREVIOUS_ANALYTICS_DATA_KEY)
        }
    }
}
