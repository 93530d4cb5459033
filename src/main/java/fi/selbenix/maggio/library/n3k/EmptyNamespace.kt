/*
 * A namespace that defines nothing, returning null for every name.
 */
package fi.selbenix.maggio.library.n3k

object EmptyNamespace : EvaluationNamespace {
    override fun get(name: String): Any? = null
}
