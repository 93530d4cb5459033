/*
 * Exposes only a collection's size, under "count", and every other name resolves to null.
 */
package fi.selbenix.maggio.library.n3k

data class EvaluationNamespaceCollectionWrapper(
    val collection: Collection<*>,
) : EvaluationNamespace {
    override fun get(name: String): Any? {
        return when (name) {
            "count" -> collection.size
            else -> null
        }
    }
}
