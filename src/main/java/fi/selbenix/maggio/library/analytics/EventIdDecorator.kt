/*
 * Stamps the given event in place with a new random UUID string as its "EventId" attribute.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import java.util.UUID

object EventIdDecorator {
    fun decorateEvent(event: Event) {
        event.setAttribute("EventId", UUID.randomUUID().toString())
    }
}
