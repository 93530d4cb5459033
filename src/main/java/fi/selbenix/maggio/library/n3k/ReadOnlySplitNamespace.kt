/*
 * Looks names up in local values first and falls back to constants whenever the local result is
 * null.
 */
package fi.selbenix.maggio.library.n3k

class ReadOnlySplitNamespace(
    val constants: EvaluationNamespace,
    val localValues: EvaluationNamespace
): EvaluationNamespace {
    override fun get(name: String): Any? = (
            localValues[name]
                ?: constants[name]
            )
}
