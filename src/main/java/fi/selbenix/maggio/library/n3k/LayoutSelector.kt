/*
 * Picks the layout from a LayoutSpecification that applies to an item by evaluating each
 * candidate's conditional in order and taking the first that evaluates true. Each layout call
 * builds one evaluation context from the namespace through makeContext. Each conditional then
 * overlays a "self" map that holds the item's info and the screen layouter. Articles are first
 * checked against the optional ignoreArticles condition. A conditional that throws is logged as a
 * warning and counts as false, so a bad expression only skips its own layout.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

/**
 * The contexts a LayoutSelector evaluates its conditionals in: the namespace overlaid on the
 * shared default context.
 */
internal fun layoutSelectorEvaluation(context: DefaultContext): (EvaluationNamespace) -> EvaluationContext =
	LayoutSelectorEvaluation(context)

class LayoutSelector (
	private val layoutSpec: LayoutSpecification,
	private val log: StylingLog,
	private val makeContext: (EvaluationNamespace) -> EvaluationContext,
	private val screenLayouter: ScreenLayouter,
) {

	// Returns Layout for a match, Ignore for a skipped article, or NotFound when no conditional
	// holds, which includes an empty layout list.
	fun layout(itemInfo: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
		val context = this.makeContext(namespace)

		when (itemInfo) {
			is ItemInfo.Title -> {
				return layoutSpec.titleLayouts.firstOrNull {
					this.conditional(it.conditional, itemInfo.info, context)
				}?.let { SelectedLayout.Layout(it) } ?: SelectedLayout.NotFound
			}
			is ItemInfo.Article -> {
				val ignore = layoutSpec.ignoreArticles
				// Ignore takes priority over any article layout that would match.
				if (ignore != null && this.conditional(ignore, itemInfo.info, context)) {
					return SelectedLayout.Ignore
				}
				return layoutSpec.articleLayouts.firstOrNull {
					this.conditional(it.conditional, itemInfo.info, context)
				}?.let { SelectedLayout.Layout(it) } ?: SelectedLayout.NotFound
			}
			is ItemInfo.BannerAd -> {
				return layoutSpec.bannerLayouts.firstOrNull {
					this.conditional(it.conditional, itemInfo.info, context)
				}?.let { SelectedLayout.Layout(it) } ?: SelectedLayout.NotFound
			}
		}
	}

	private fun conditional(node: ExpressionTreeNode, titleInfo: TitleInfo, context: EvaluationContext): Boolean {
		val map = mapOf("titleInfo" to titleInfo, "root" to screenLayouter)
		val newContext = context.withOverlayNamespace(MapNamespace(mapOf("self" to map)))
		return try {
			evaluateConditional(node, newContext)
		} catch (e: Exception) {
			this.log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
			false
		}
	}

	private fun conditional(node: ExpressionTreeNode, articleInfo: ArticleInfo, context: EvaluationContext): Boolean {
		// Articles expose a namespace wrapper of the article itself next to articleInfo.
		val map = mapOf(
			"article" to EvaluationNamespaceArticleWrapper(articleInfo.article),
			"articleInfo" to articleInfo,
			"root" to screenLayouter,
		)
		val newContext = context.withOverlayNamespace(MapNamespace(mapOf("self" to map)))
		return try {
			return evaluateConditional(node, newContext)
		} catch (e: Exception) {
			this.log.warn("Error evaluating layout conditional for article", e, mapOf("conditional" to node))
			false
		}
	}

	private fun conditional(node: ExpressionTreeNode, info: BannerAdInfo, context: EvaluationContext): Boolean {
		val map = mapOf(
			"titleInfo" to info,
			"root" to screenLayouter,
		)
		val newContext = context.withOverlayNamespace(MapNamespace(mapOf("self" to map)))
		return try {
			evaluateConditional(node, newContext)
		} catch (e: Exception) {
			this.log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
			false
		}
	}
}

/**
 * Overlays each given namespace on the one shared default context.
 */
internal class LayoutSelectorEvaluation(private val context: DefaultContext) : (EvaluationNamespace) -> EvaluationContext {
    override fun invoke(namespace: EvaluationNamespace): EvaluationContext = context.withOverlayNamespace(namespace)
}
