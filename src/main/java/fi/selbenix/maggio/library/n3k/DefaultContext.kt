/*
 * Bundles the dependencies that an EvaluationContext exposes into one data class with read-only
 * properties, so two contexts compare equal when all their parts do.
 */
package fi.selbenix.maggio.library.n3k

data class DefaultContext(
    override val assetAccess: AssetAccess,
    override val fonts: Fonts,
    override val scaler: ValueScaler,
    override val namespace: EvaluationNamespace,
    override val typefaceMetrics: TypefaceMetrics,
) : EvaluationContext
