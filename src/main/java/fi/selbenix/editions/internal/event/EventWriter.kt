/*
 * Takes analytics events one at a time through write.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

/** Destination of analytics events. */
interface EventWriter {
    fun write(event: Event)
}
