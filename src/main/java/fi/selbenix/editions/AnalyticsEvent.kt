package fi.selbenix.editions

import android.app.Activity

/**
 * A reader analytics event handed to the [AnalyticsListener]: its id, its attributes as strings and
 * the activity it came from, if any.
 */
data class AnalyticsEvent(
    val id: AnalyticsEventId,
    val attributes: Map<Any, String>,
    val activity: Activity?
)
