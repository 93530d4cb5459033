package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache

/**
 * A dictionary or context that is given as input to all mustache template functions
 *
 * Mustache template values can be accessed by giving the path components as a single string in the template like `{{some.value.here}}`.
 * This context class gives any structure value that is calculated values (map, list, string, number, etc.) and
 * will drill down to it so any value in the source context structure can also be accessed from the string key.
 */
internal class JsonificatorContext(val sourceContext: Map<String, Any?>) : HashMap<String, Any?>() {

    /**
     * Reports the size of the source map, so the count stays right even though nothing is ever put
     * into this HashMap itself.
     */
    override val size: Int = sourceContext.count()

    /**
     * Lambdas and booleans go through unwrapped so Mustache can still call sections and test
     * conditions; lists get the array wrapper so they can be iterated.
     */
    private fun wrapValue(o: Any?): Any? {
        if (o == null) {
            return null
        } else if (o is Mustache.Lambda || o is Boolean) {
            return o
        } else if (o is Iterable<*>) {
            return AnalyticsJsonWrapperArray(o)
        } else {
            return AnalyticsJsonWrapper(o)
        }
    }

    override fun containsKey(key: String): Boolean {
        // simple case, correct key is the full key string
        if (sourceContext.containsKey(key)) {
            return true
        }

        // construct the nested keys from the full key string
        // find key in nested path
        val keyParts = key.split(".")

        var currentContext = sourceContext

        // A key such as "a.b.c" is found only if "a" and "b" are maps and the last map holds "c";
        // any missing or non-map step gives false.
        for (keyPart in keyParts) {
            if (currentContext.containsKey(keyPart)) {
                // This compares by value, so in "a.a" the first "a" matches last() too and is
                // never drilled into.
                if (keyPart != keyParts.last()) {
                    val nextContext = currentContext[keyPart]
                    if (nextContext is Map<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        currentContext = nextContext as Map<String, Any?>
                        // next context set up, continue to next keyPart
                    } else {
                        // next part is not a map so key does not exist
                        return false
                    }
                }
            } else {
                return false
            }
        }
        return true
    }

    override fun containsValue(value: Any?): Boolean {
        // Not really implement this functionality.
        return sourceContext.containsValue(value)
    }

    override fun getOrDefault(key: String, defaultValue: Any?): Any? {
        // gets a value from the map or returns the default value if key is not found
        return super.getOrDefault(key, defaultValue)
    }

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() = super.entries

    override val keys: MutableSet<String>
        get() = super.keys

    override val values: MutableCollection<Any?>
        get() = super.values

    override fun isEmpty(): Boolean {
        return sourceContext.isEmpty()
    }

    override fun remove(key: String): Any? {
        return super.remove(key)
    }

    override fun remove(key: String, value: Any?): Boolean {
        return super.remove(key, value)
    }

    /**
     * A dotted key is resolved only when the full string is missing or maps to null.
     */
    override fun get(key: String): Any? {
        // simple case, correct key is the full key string
        val result = sourceContext[key]
        if (result != null) {
            return wrapValue(result)
        } else {
            // construct the nested keys from the full key string
            // find key in nested path
            val keyParts = key.split(".")

            var currentContext = sourceContext
            var currentResult: Any? = null

            // When a step is not a map, the following parts are still looked up in the same
            // context, so "a.x.b" can return the top-level "a.b" value. A missing last part gives
            // null.
            for (keyPart in keyParts) {
                currentResult = currentContext[keyPart]
                // only maps are drilled into, otherwise the current context is kept
                if (currentResult is Map<*, *>) {
                    @Suppress("UNCHECKED_CAST")
                    currentContext = currentResult as Map<String, Any?>
                }
            }

            return wrapValue(currentResult)
        }
    }
}
