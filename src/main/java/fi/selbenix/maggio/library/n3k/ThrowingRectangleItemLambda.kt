/*
 * Builds a rectangle display item from a RectangleNode for one evaluation context, or returns null
 * when the node's include condition fails. Background color and tap target are evaluated through
 * RectangleEvaluateLambda. Width and height are evaluated by the calculator in the shared
 * namespace and rounded through RectangleRoundingLambda. The finished item is then stored in that
 * namespace under its id.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.RectangleNode

internal typealias RectangleItemLambda = ThrowingRectangleItemLambda

internal class ThrowingRectangleItemLambda(
    val calculator: SizeCalculator,
    val node: RectangleNode,
    val namespace: SplitNamespace,
    val availableWidth: Double,
) : (EvaluationContext) -> DisplayItem.Rectangle? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Rectangle? {
        if (!evaluateIncludeIf(
                includeIf = node.includeIf,
                log = calculator.log,
                evaluationContext = evaluationContext,
            )
        ) {
            return null
        }
        val evaluateNode = RectangleEvaluateLambda(evaluationContext = evaluationContext)
        // If the calculator cannot turn the evaluated value into a color, colorVariants stays null
        // and the background falls back to clear when there is no gradient.
        val colorVariants = node.backgroundColor?.let { evaluateNode(it) }?.let {
            calculator.color(it)
        }
        val gradient = node.gradient?.let {
            calculator.displayGradient(it, namespace)
        }
        // A gradient takes precedence over the background color.
        val background: DisplayItem.Rectangle.Background = if (gradient != null) {
            DisplayItem.Rectangle.Background.Gradient(gradient = gradient)
        } else {
            DisplayItem.Rectangle.Background.Color(color = colorVariants ?: DisplayColorVariants.clear)
        }
        val roundingLambda = RectangleRoundingLambda(this)
        val width = node.width?.let {
            roundingLambda(
                calculator.requireEvaluate(
                    node = node,
                    expression = it,
                    property = "width",
                    namespace = namespace,
                )
            )
        }
        // Height has no fallback and is always evaluated, unlike width, which is optional.
        val height = roundingLambda(
            calculator.requireEvaluate(
                node = node,
                expression = node.height,
                property = "height",
                namespace = namespace,
            )
        )
        // A node without a width takes the full available width, so an unsized rectangle in a
        // 320-wide viewport comes out 320 wide.
        val resolvedWidth = width ?: availableWidth
        val item = DisplayItem.Rectangle(
            background = background,
            id = node.id,
            midY = node.midY,
            size = Size(width = resolvedWidth, height = height),
            tapTarget = node.tapTarget?.let { evaluateNode(it) },
            x = node.x,
            y = node.y,
        )
        // Registration happens only after the item is fully built, and items without an id are
        // never registered.
        item.id?.let {
            namespace.set(name = it, value = item)
        }
        return item
    }
}

/**
 * Builds the lambda and applies it to the context in one call, passing viewportWidth as the
 * available width.
 */
internal fun rectangleItemEvaluation(
    sizeCalculator: SizeCalculator,
    node: RectangleNode,
    namespace: SplitNamespace,
    viewportWidth: Double,
    context: EvaluationContext,
): DisplayItem.Rectangle? = ThrowingRectangleItemLambda(sizeCalculator, node, namespace, viewportWidth)(context)
