/*
 * Logs messages tagged with a stack of context maps, which are passed through StylingLogKt.flatten
 * and appended to each message as "key: value" pairs. Context is pushed with addContext or
 * addContextKey and removed with popContext or clearContext. Each log call copies the stack under
 * the instance lock, so later context changes from other threads do not alter a message already
 * being built. Output goes to the common Log, or to standard output when useLogging is false.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

class StylingLog(private val useLogging: Boolean = true) {
    private var context = mutableListOf<Map<String, Any>>()
    // Messages with a level above this are dropped; lower values are more severe.
    private var level = 5

    fun debug(message: String, e: Throwable? = null, map: Map<String, Any>? = null) {
        log(5, message, e, map)
    }
    fun error(message: String, e: Throwable? = null, map: Map<String, Any>? = null) {
        log(2, message, e, map)
    }
    fun info(message: String, e: Throwable? = null, map: Map<String, Any>? = null) {
        log(4, message, e, map)
    }
    fun verbose(message: String, e: Throwable? = null, map: Map<String, Any>? = null) {
        log(6, message, e, map)
    }
    fun warn(message: String, e: Throwable? = null, map: Map<String, Any>? = null) {
        log(3, message, e, map)
    }

    /**
     * Levels run from 2 (error) to 6 (verbose); with the threshold at 5, log(6, ...) returns at
     * once because 6 > 5, so verbose messages are dropped.
     */
    private fun log(level: Int, message: String, e: Throwable?, map: Map<String, Any>? = null) {
        if (level > this.level) {
            return
        }
        // The per-call map is added to a copy, so it never leaks into the shared context; without
        // a map a plain copy of the list is passed on.
        val localContext = synchronized(this) {
            if (map != null) {
                context.toMutableList().apply {
                    add(map)
                }
            } else {
                context.toMutableList()
            }
        }
        val flattenedLocalContext = StylingLogKt.flatten(localContext)
        val contextString = flattenedLocalContext.map { "${it.key}: ${it.value}" }.joinToString()
        val message = if (contextString.isNotEmpty()) message + " " + contextString else message
        if (useLogging) {
            Log.log(level, message, e, 1)
        } else {
            // print adds no line break, and a throwable is appended directly after the message
            // with no separator.
            print("$level: $message" + (e?.let { "$it" } ?: ""))
        }
    }

    fun addContext(map: Map<String, Any>) {
        synchronized(this) {
            context.add(map)
        }
    }

    fun addContextKey(key: String, value: Any) {
        addContext(mapOf(key to value))
    }

    fun clearContext() {
        synchronized(this) {
            context.clear()
        }
    }

    fun contextContains(predicate: (String, Any) -> Boolean): Boolean {
        return context.any {
            it.entries.any { predicate(it.key, it.value) }
        }
    }

    /**
     * Popping an empty stack does nothing, so an unmatched pop is tolerated.
     */
    fun popContext() {
        synchronized(this) {
            if (context.isNotEmpty()) {
                context.removeAt(context.lastIndex)
            }
        }
    }
}
