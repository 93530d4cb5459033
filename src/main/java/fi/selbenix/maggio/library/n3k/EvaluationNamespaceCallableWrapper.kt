/*
 * Adapts a function to a namespace, so each name lookup calls it.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCallableWrapper(
    val callable: (String) -> Any?,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return callable(name)
    }
}
