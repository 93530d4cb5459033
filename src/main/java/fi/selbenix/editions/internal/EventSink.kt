/*
 * Forwards internal analytics events to the public AnalyticsListener, but only those whose name
 * equals the id of some AnalyticsEventId; any other event is dropped silently. Attributes are
 * copied into a new map, with each value turned into a string.
 */
package fi.selbenix.editions.internal

import androidx.collection.SimpleArrayMap

import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.internal.event.EventWriter

class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {
    override fun write(event: Event) {
        AnalyticsEventId.values()
            .firstOrNull { it.id == event.name }
            ?.let { analyticsEventId ->
                val attrs = event.attributes ?: run {
                    SimpleArrayMap<Any, Any>()
                }

                val eventAttributes = mutableMapOf<Any, String>()
                for (index in 0 until attrs.size()) {
                    val value = attrs.valueAt(index)
                    // Null values are left out entirely, and a missing attribute map yields an
                    // empty one, so the listener never sees null attribute values.
                    if (value != null) {
                        eventAttributes[attrs.keyAt(index)] = value.toString()
                    }
                }
                analyticsListener.onAnalyticsEvent(
                    AnalyticsEvent(
                        analyticsEventId,
                        eventAttributes,
                        event.activity
                    )
                )
            }
    }
}
