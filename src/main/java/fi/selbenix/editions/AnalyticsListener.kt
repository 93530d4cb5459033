/*
 * Each event arrives whole, as one AnalyticsEvent with its optional source activity.
 */
package fi.selbenix.editions

/** Receives the reader analytics events of the SDK. */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
