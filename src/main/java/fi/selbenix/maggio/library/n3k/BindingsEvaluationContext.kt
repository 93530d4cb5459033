/*
 * An EvaluationContext that takes assets, fonts, scaler and typeface metrics from another context
 * and supplies its own SplitNamespace. makeWithOverlayNames places the given names over the source
 * context's namespace, while makeWithOnlyNames uses only the given names over EmptyNamespace.
 */
package fi.selbenix.maggio.library.n3k

class BindingsEvaluationContext(
	override val assetAccess: AssetAccess,
	override val fonts: Fonts,
	override val scaler: ValueScaler,
	val splitNamespace: SplitNamespace,
	override val typefaceMetrics: TypefaceMetrics
): EvaluationContext {
	override val namespace: EvaluationNamespace
		get() = this.splitNamespace

	companion object {
		fun makeWithOnlyNames(context: EvaluationContext, onlyNames: Map<String, Any?>): BindingsEvaluationContext {
			return BindingsEvaluationContext(
				context.assetAccess,
				context.fonts,
				context.scaler,
				SplitNamespace(EmptyNamespace, onlyNames),
				context.typefaceMetrics
			)
		}

		fun makeWithOverlayNames(context: EvaluationContext, overlayNames: Map<String, Any?>): BindingsEvaluationContext {
			return BindingsEvaluationContext(
				context.assetAccess,
				context.fonts,
				context.scaler,
				SplitNamespace(context.namespace, overlayNames),
				context.typefaceMetrics
			)
		}
	}
}
