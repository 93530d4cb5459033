package fi.selbenix.maggio.library.n3k

/**
 * Only mutable namespace values are copied; all other values, nested maps included, are shared
 * with the source map.
 */
fun Map<String, Any?>.copyMutableMap(): MutableMap<String, Any?> {
    val copiedMap = mutableMapOf<String, Any?>()
    for ((key, value) in this) {
        when (value) {
            is MutableMapNamespace -> copiedMap[key] = value.copy()
            else -> copiedMap[key] = value
        }
    }
    return copiedMap
}

/**
 * Turns path keys into nested maps, e.g. ["a","b"] to 1 gives {"a": {"b": 1}}; an empty path is
 * skipped.
 */
fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any>): Map<String, Any?> {
    fun putNested(
        d: MutableMap<String, Any?>,
        keyParts: List<String>,
        value: Any,
    ) {
        val key = keyParts.firstOrNull() ?: return
        val remainingKeys = keyParts.drop(1)
        if (remainingKeys.isEmpty()) {
            d[key] = value
        } else {
            // A non-map value already at this key is replaced by a new map, and a later path
            // ending here overwrites the nested map.
            val existingDict = d[key] as? MutableMap<String, Any?>
            if (existingDict != null) {
                putNested(existingDict, remainingKeys, value)
                return
            }

            val newDict = mutableMapOf<String, Any?>()
            putNested(newDict, remainingKeys, value)
            d[key] = newDict
        }
    }

    val returnMap = mutableMapOf<String, Any?>()
    for ((key, value) in source) {
        putNested(returnMap, key, value)
    }
    return returnMap
}
