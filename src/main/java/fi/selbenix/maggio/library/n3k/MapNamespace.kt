/*
 * Read-only namespace over a map. overrideWith swaps in a merged copy in which the other
 * namespace's keys win.
 */
package fi.selbenix.maggio.library.n3k

class MapNamespace(var values: Map<String, Any?> = emptyMap()) : EvaluationNamespace {
    override operator fun get(name: String): Any? = values.get(key = name)
    fun overrideWith(other: MapNamespace) {
        values = values.toMutableMap().apply { putAll(other.values) }
    }
}
