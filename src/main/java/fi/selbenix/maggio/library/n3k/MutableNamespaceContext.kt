/*
 * Evaluation context whose namespace can be swapped after creation, while its other collaborators
 * stay fixed.
 */
package fi.selbenix.maggio.library.n3k

data class MutableNamespaceContext(
    override val assetAccess: AssetAccess,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override var namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext
