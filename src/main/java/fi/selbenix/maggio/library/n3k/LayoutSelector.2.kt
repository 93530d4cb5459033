package fi.selbenix.maggio.library.n3k

/**
 * Applies the namespace as an overlay on the shared default context rather than building a new
 * context.
 */
internal class LayoutSelector(private val context: DefaultContext) : (EvaluationNamespace) -> EvaluationContext {
    override fun invoke(namespace: EvaluationNamespace): EvaluationContext = context.withOverlayNamespace(namespace)
}
