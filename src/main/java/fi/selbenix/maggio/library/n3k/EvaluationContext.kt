/*
 * Bundles the assets, fonts, scaler, names and typeface metrics an evaluation uses, and can derive
 * a copy with extra names layered on.
 */
package fi.selbenix.maggio.library.n3k

public interface EvaluationContext {
    public fun withOverlayNamespace(names: EvaluationNamespace): EvaluationContext {
        val namespace = ReadOnlySplitNamespace(namespace, names)
        // Every other service is passed through as-is, so only name lookup differs in the new
        // DefaultContext.
        return DefaultContext(
            assetAccess,
            fonts,
            scaler,
            namespace,
            typefaceMetrics,
        )
    }

    public val assetAccess: AssetAccess
    public val fonts: Fonts
    public val scaler: ValueScaler
    public val namespace: EvaluationNamespace
    public val typefaceMetrics: TypefaceMetrics
}
