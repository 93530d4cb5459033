/*
 * Layers a writable local map over a constants namespace: set and putAll write only locally, and
 * get checks locals first. copy duplicates the local map and copies constants only when they are
 * writable, otherwise sharing them.
 */
package fi.selbenix.maggio.library.n3k

class SplitNamespace(val constants: EvaluationNamespace, localValues: Map<String, Any?> = emptyMap()) : EvaluationNamespaceWritable {

    private var localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    val allLocalValues: Map<String, Any?>
        get() = localValues

    override fun set(name: String, value: Any?) {
        localValues[name] = value
    }

    override fun get(name: String): Any? {
        // Because of ?:, a local entry holding null falls through to a constant of the same name.
        return localValues[name] ?: constants[name]
    }

    fun putAll(map: Map<String, Any?>) {
        localValues.putAll(map)
    }

    override fun copy(): SplitNamespace {
        return SplitNamespace(
            constants = (constants as? EvaluationNamespaceWritable)?.copy() ?: constants,
            localValues = localValues.copyMutableMap(),
        )
    }

}
