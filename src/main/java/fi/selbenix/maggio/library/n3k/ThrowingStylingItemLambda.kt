/*
 * Evaluates a StylingContentNode into a styling container whose children are the display items of
 * its nested content, or returns null when the include condition fails. The node's bindings are
 * applied to the context first. Every later expression is evaluated inside that context's run over
 * the shared namespace. Padding, size, background color, corner radius and shadow are resolved
 * before the children. This order matters because each child gets the container's height as its
 * viewport height and its width minus padding.width as its viewport width.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.StylingContentNode

internal class ThrowingStylingItemLambda(
    val calculator: SizeCalculator,
    val node: StylingContentNode,
    val namespace: SplitNamespace,
    val forceHeight: Double?,
    val availableWidth: Double,
    val itemInfo: ItemInfo,
    val columnSpan: Int,
    val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(
                includeIf = node.includeIf,
                log = calculator.log,
                evaluationContext = evaluationContext,
            )
        ) {
            return null
        }
        // The node's bindings are layered onto the incoming context before anything else is
        // evaluated, so each later expression can refer to them.
        val evaluateContext = Bindings.tryWithSpecBindings(
            specBindings = node.bindings,
            log = calculator.log,
            evaluationContext = evaluationContext,
        )
        // Children are collected in content order, and each content node may contribute several
        // items or none.
        val items = mutableListOf<DisplayItem>()
        // Every numeric property below passes through this helper: the value is converted to a
        // Double, then the calculator's rounder is applied.
        val forceAsRounded: (Any) -> Double = {
            calculator.rounder(forceAsDouble(it))
        }
        return evaluateContext.run(namespace) { ns ->
            val padding = node.padding?.let {
                val insets = calculator.edgeInsets(it, ns)
                insets.rounded(calculator.rounder)
            } ?: EdgeInsets.zero
            // A forced height from the caller wins over the node's own height expression. If both
            // are absent, height stays null and children receive a null viewport height.
            val height = forceHeight ?: node.height?.let {
                forceAsRounded(calculator.requireEvaluate(node = node, expression = it, property = "height", namespace = ns))
            }
            val width = node.width?.let {
                forceAsRounded(calculator.requireEvaluate(node = node, expression = it, property = "width", namespace = ns))
            }
            // Only the children use this fallback width, while the Styling item itself keeps the
            // node's width, which may be null.
            val resolvedWidth = width ?: availableWidth
            val backgroundColor = node.backgroundColor?.let {
                calculator.requireEvaluate(
                    node = node,
                    expression = it,
                    property = "backgroundColor",
                    namespace = ns,
                )
            }?.let {
                calculator.color(it)
            }
            val cornerRadius = node.cornerRadius?.let {
                forceAsRounded(calculator.requireEvaluate(node = node, expression = it, property = "cornerRadius", namespace = ns))
            }
            val shadow = node.shadow?.let {
                val color = calculator.color(
                    calculator.requireEvaluate(
                        node = node,
                        expression = it.color,
                        property = "shadow.color",
                        namespace = ns,
                    )
                )
                // A shadow whose color cannot be resolved is dropped entirely, and its radius and
                // offsets are then never evaluated.
                if (color != null) {
                    val radius = forceAsRounded(calculator.requireEvaluate(node = node, expression = it.radius, property = "shadow.radius", namespace = ns))
                    val offsetX = forceAsRounded(calculator.requireEvaluate(node = node, expression = it.offsetX, property = "shadow.offsetX", namespace = ns))
                    val offsetY = forceAsRounded(calculator.requireEvaluate(node = node, expression = it.offsetY, property = "shadow.offsetY", namespace = ns))

                    DisplayShadow(
                        color = color,
                        radius = radius,
                        offset = Size(
                            width = offsetX,
                            height = offsetY,
                        ),
                    )
                } else {
                    null
                }
            }

            node.content.content.forEach { itemNode ->
                items.addAll(
                    calculator.displayItem(
                        node = itemNode,
                        info = itemInfo,
                        viewportHeight = height,
                        viewportWidth = resolvedWidth - padding.width,
                        columnSpan = columnSpan,
                        modifiers = layoutModifiers,
                        namespace = ns,
                    ),
                )
            }
            // Only article items carry a list layout style, so any other ItemInfo yields null
            // here.
            val listLayoutStyleType = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
            DisplayItem.Styling(
                backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                bindings = node.bindings,
                cornerRadius = cornerRadius ?: 0.0,
                children = items,
                columnSpan = columnSpan,
                float = node.float,
                height = height,
                id = node.id,
                listLayoutStyle = listLayoutStyleType,
                maxY = node.maxY,
                padding = padding,
                shadow = shadow,
                squeezeOrder = node.squeezeOrder,
                tapTarget = node.tapTarget?.let {
                    calculator.requireEvaluate(node = node, expression = it, property = "backgroundColor", namespace = ns)
                },
                width = width,
                x = node.x,
                y = node.y,
            )
        }
    }
}

/**
 * Builds the lambda and applies it to the context in one call, using viewportWidth as the
 * available width and forcedHeight as the forced height.
 */
internal fun stylingItemEvaluation(
    sizeCalculator: SizeCalculator,
    node: StylingContentNode,
    namespace: SplitNamespace,
    forcedHeight: Double?,
    viewportWidth: Double,
    info: ItemInfo,
    columnSpan: Int,
    modifiers: StylingLayoutModifiers,
    context: EvaluationContext,
): DisplayItem.Styling? =
    ThrowingStylingItemLambda(sizeCalculator, node, namespace, forcedHeight, viewportWidth, info, columnSpan, modifiers)(context)
