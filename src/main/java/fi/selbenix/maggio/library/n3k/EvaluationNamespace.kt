/*
 * Resolves a name path against nested namespaces and builds nested maps from path-keyed entries.
 * value looks up the first segment with get, then for each later segment turns the current value
 * into a namespace with asNamespace and recurses. An empty path throws, while any other failure
 * yields null. copyMutableMap copies a map and calls copy on MutableMapNamespace values, and
 * makeNamespaceMapWithStringListToAny nests entries by key path.
 */
package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
    operator fun get(name: String): Any?

    fun value(name: List<String>): Any? {
        // EmptyName is thrown outside the try, so it reaches the caller; failures inside the walk
        // are swallowed and returned as null.
        val nameFirst = name.firstOrNull() ?: throw EvaluationError.EmptyName
        return try {
            contextValue(nameFirst, name.drop(1))
        } catch (e: Exception) {
            null
        }
    }

    // Resolves the name, then walks the remaining path through nested namespaces
    private fun contextValue(name: String, remainingPath: List<String>): Any =
        (get(name)?.let {
            // With no segments left, the found value is returned; e.g. ["a","b"] finds a, then b
            // in a's namespace. A null from get counts as missing.
            remainingPath.firstOrNull()?.let { nextName ->
                val namespace =
                    it.asNamespace() ?: throw EvaluationError.BadType("EvaluationNamespace", it::class.toString())
                try {
                    namespace.contextValue(nextName, remainingPath.drop(1))
                } catch (e: Exception) {
                    // Every enclosing level wraps the inner failure, so a failure at c in a.b.c
                    // yields wrappers for b and a around c's.
                    throw NameLookupInContextFailed(name, e)
                }
            } ?: it
        })
            ?: throw NameLookupInContextFailed(name, null)
}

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

fun makeNamespaceMapWithStringListToAny(source: Map<List<String>, Any>): Map<String, Any?> {
    fun putNested(
        d: MutableMap<String, Any?>,
        keyParts: List<String>,
        value: Any,
    ) {
        // An empty key path is skipped, so that entry is dropped.
        val key = keyParts.firstOrNull() ?: return
        val remainingKeys = keyParts.drop(1)
        if (remainingKeys.isEmpty()) {
            d[key] = value
        } else {
            // An existing map is reused, so [a,b]->1 and [a,c]->2 merge into {a={b=1,c=2}}; a
            // non-map value here is replaced by a new map.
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
