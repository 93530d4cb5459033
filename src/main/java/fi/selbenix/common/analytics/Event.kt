/*
 * Holds a named analytics event with an optional activity and a lazily created attribute map.
 * Events are built through the create factories and filled by chaining withAttribute, which
 * returns the same instance.
 */
package fi.selbenix.common.analytics

import android.app.Activity
import androidx.collection.SimpleArrayMap

class Event private constructor(
    val name: String,
    val activity: Activity?,
) {
    var attributes: SimpleArrayMap<String, Any?>? = null

    fun setAttribute(key: String, value: Any?) {
        // The map is allocated only on the first attribute, so an event without attributes keeps
        // null here; a repeated key overwrites its value.
        if (attributes == null) attributes = SimpleArrayMap(1)
        attributes?.put(key, value)
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    override fun toString(): String {
        return "Event{name='$name', attributes=$attributes}"
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event {
            return Event(name, null)
        }

        @JvmStatic
        fun create(name: String, activity: Activity?): Event {
            return Event(name, activity)
        }
    }
}
