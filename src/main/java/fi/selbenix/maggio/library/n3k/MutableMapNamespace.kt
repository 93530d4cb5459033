/*
 * Writable namespace over a mutable map. set writes into the current map in place. overrideWith
 * replaces the map with a merged copy in which the other namespace's keys win, and copy builds a
 * new namespace from copyMutableMap.
 */
package fi.selbenix.maggio.library.n3k

class MutableMapNamespace(var values: MutableMap<String, Any?> = mutableMapOf()) : EvaluationNamespaceWritable {
    override fun get(name: String): Any? = values.get(key = name)
    override operator fun set(name: String, value: Any?) {
        values.put(name, value)
    }
    fun overrideWith(other: MapNamespace) {
        values = values.toMutableMap().apply { putAll(other.values) }
    }
    override fun copy(): MutableMapNamespace = MutableMapNamespace(values.copyMutableMap())
}
