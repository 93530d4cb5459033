/*
 * set is an operator, so callers write namespace["name"] = value, and the value may be null.
 */
package fi.selbenix.maggio.library.n3k

/**
 * A namespace whose names can also be set. A copy takes its own values, so writes to the copy
 * don't reach this namespace.
 */
interface EvaluationNamespaceWritable : EvaluationNamespace {
    operator fun set(name: String, value: Any?)

    fun copy(): EvaluationNamespaceWritable
}
