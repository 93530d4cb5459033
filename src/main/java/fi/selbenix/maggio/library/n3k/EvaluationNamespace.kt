package fi.selbenix.maggio.library.n3k

interface EvaluationNamespace {
    operator fun get(name: String): Any?

    fun value(name: List<String>): Any? {
        // An empty path is the only failure thrown to the caller; every lookup failure below is
        // caught and returned as null.
        val nameFirst = name.firstOrNull() ?: throw EvaluationError.EmptyName
        return try {
            contextValue(nameFirst, name.drop(1))
        } catch (e: Exception) {
            null
        }
    }

    // Resolves the name, then walks the remaining path through nested namespaces
    private fun contextValue(name: String, name2: List<String>): Any =
        (get(name)?.let {
            // With no remaining segments the resolved value itself is the result, even when it is
            // not a namespace.
            name2.firstOrNull()?.let { name2First ->
                val namespace =
                    it.asNamespace() ?: throw EvaluationError.BadType("EvaluationNamespace", it::class.toString())
                try {
                    namespace.contextValue(name2First, name2.drop(1))
                } catch (e: Exception) {
                    // Each level wraps the inner failure with its own name, so the cause chain
                    // follows the path from outer to inner segment.
                    throw NameLookupInContextFailed(name, e)
                }
            } ?: it
        })
            ?: throw NameLookupInContextFailed(name, null)
}
