/*
 * Evaluates an image node into a sized image item, or returns null when the node is excluded or
 * cannot be resolved, logging a warning for every case except the include check. Width comes from
 * the node or falls back to the available width. Height comes from the node or from the article's
 * aspect ratio. Content comes from the evaluated source or, for articles, from a fallback image.
 * The finished item is stored in the namespace under its id, if it has one.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import java.net.URL

private class ImageItemLambda(
    private val calculator: SizeCalculator,
    private val node: ImageNode,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val itemInfo: ItemInfo,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Image? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Image? {
        // There is no point in evaluating anything if we're not going to include this to the
        // layout in the first place.
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        fun evaluate(expressionTreeNode: ExpressionTreeNode): Any? =
            fi.selbenix.maggio.library.n3k.evaluate(expressionTreeNode, evaluationContext)

        fun Any.asRoundedDouble() = calculator.rounder(forceAsDouble(this))

        val color = this.node.backgroundColor?.let { evaluate(it) }?.let { calculator.color(it) }

        // An evaluated width is rounded, but the fallback available width is used as given.
        val width: Double = calculator.optionalEvaluate(this.node.width, node, "width", namespace)?.asRoundedDouble() ?: availableWidth

        val height: Double? = this.node.height
            ?.let { calculator.requireEvaluate(it, node, "height", namespace).asRoundedDouble() }
            ?: (itemInfo as? ItemInfo.Article)?.info?.article?.let {
                // With a 1200 by 800 article image the ratio is 1.5, so a width of 300 gives a
                // rounded height of 200; a zero or negative dimension leaves the height unknown.
                if (it.imageWidth > 0 && it.imageHeight > 0) {
                    val ratio = it.imageWidth.toDouble() / it.imageHeight
                    calculator.rounder(width / ratio)
                } else {
                    null
                }
            }

        if (height == null) {
            calculator.log.warn("Couldn't determine height for image")
            return null
        }

        val source: Any? = evaluate(this.node.source)
        fun fetchSourceImage(): DisplayItem.Image.ImageContent? {
            // Tried in order: a URL as is, then a string parsed into a URL with any parse failure
            // treated as no match, then a drawable; any other type gives null.
            return (source as? URL)?.let { DisplayItem.Image.ImageContent.URL(it) }
                ?: ((source as? String)?.let {
                    try {
                        URL(it)
                    } catch (e: Exception) {
                        null
                    }
                })?.let { DisplayItem.Image.ImageContent.URL(it) }
                ?: (source as? Drawable)?.let { DisplayItem.Image.ImageContent.Image(it) }
        }
        val content = fetchSourceImage() ?: run fallbackOrPlaceholderImage@{
            // Only article items get a fallback, so any other item with no usable source ends up
            // at the warning below.
            val article = itemInfo as? ItemInfo.Article ?: return@fallbackOrPlaceholderImage null
            if (layoutModifiers.shouldOmitPlaceholder(article.info.article.uuid())) {
                // Item doesn't need the placeholder image in this case.
                return@fallbackOrPlaceholderImage null
            }
            val fallbackItem = calculator.optionalEvaluate(node.fallbackImage, this.node, "fallbackImage", namespace)
            if (fallbackItem !is Drawable) {
                calculator.log.warn("No source or fallback image found for article")
                // This returns from invoke itself, not just from run, so the generic warning below
                // is skipped.
                return null
            }
            DisplayItem.Image.ImageContent.Image(fallbackItem)
        }
        if (content == null) {
            calculator.log.warn("No source image found")
            return null
        }

        // Padding falls back to zero when the node has none or its insets don't evaluate.
        return DisplayItem.Image(
            backgroundColor = color ?: DisplayColorVariants.clear,
            content = content,
            id = node.id,
            midY = node.midY,
            mode = node.mode,
            imageCrop = node.imageCrop,
            padding = node.padding?.let { calculator.edgeInsets(it, namespace)?.rounded(calculator.rounder) } ?: EdgeInsets.zero,
            size = Size(width = width, height = height),
            sizeParameters = node.sizeParameters,
            tapTarget = node.tapTarget?.let { evaluate(it) },
            x = node.x,
            y = node.y
        ).also { result ->
            result.id?.let { id -> namespace.set(id, result) }
        }
    }
}

/**
 * Builds a fresh lambda and applies it at once, so nothing is kept between calls.
 */
internal fun imageItemEvaluation(
    sizeCalculator: SizeCalculator,
    node: ImageNode,
    namespace: SplitNamespace,
    viewportWidth: Double,
    info: ItemInfo,
    modifiers: StylingLayoutModifiers,
    context: EvaluationContext,
): DisplayItem.Image? =
    ImageItemLambda(sizeCalculator, node, namespace, viewportWidth, info, modifiers)(context)
