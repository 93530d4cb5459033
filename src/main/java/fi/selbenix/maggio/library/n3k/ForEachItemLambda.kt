/*
 * Turns a for-each node into nested styling items. After the include check, the node's source is
 * evaluated and must be a list. Each element is rendered by handing each content node back to the
 * size calculator, inside that element's own bindings and a new namespace built on the outer one.
 * The outer item holds one transparent, unpadded wrapper per element, and both levels carry the
 * same column span and list layout style. The top-level function is a one-shot entry point that
 * builds the lambda and applies it to a context at once.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ForEachNode

private class ForEachItemLambda(
    private val calculator: SizeCalculator,
    private val node: ForEachNode,
    private val itemInfo: ItemInfo,
    private val namespace: SplitNamespace,
    private val availableWidth: Double,
    private val columnSpan: Int,
    private val layoutModifiers: StylingLayoutModifiers,
) : (EvaluationContext) -> DisplayItem.Styling? {
    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Styling? {
        if (!evaluateIncludeIf(node.includeIf, calculator.log, evaluationContext)) {
            return null
        }

        // Returning from inside let leaves invoke entirely, so a non-list source yields no item at
        // all; a null source is logged as the text (null).
        val itemList = fi.selbenix.maggio.library.n3k.evaluate(node.source, evaluationContext).let { sourceValue ->
            if (sourceValue is List<*>) {
                sourceValue
            } else {
                calculator.log.warn("ForEach source was not a list", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return null
            }
        }

        // Only article items supply a list layout style; any other item info leaves it null on
        // both levels.
        val listLayoutStyleType = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType

        // An empty list still yields a styling item, just with no children. For a three-element
        // list there are three wrappers, bound with foreachIndex 0, 1 and 2 and foreachCount 3.
        // Each content node of every element gets the same available width and column span.
        return DisplayItem.Styling(
            backgroundColor = DisplayColorVariants.clear,
            bindings = emptyList(),
            cornerRadius = 0.0,
            children = itemList.mapIndexedNotNull { index, item ->
                Bindings.makeWithNames(
                    mapOf(
                        "foreachIndex" to index,
                        "foreachItem" to item,
                        "foreachCount" to itemList.size,
                    ),
                    evaluationContext,
                ).run(SplitNamespace(namespace, emptyMap())) { namespace ->
                    DisplayItem.Styling(
                        backgroundColor = DisplayColorVariants.clear,
                        bindings = emptyList(),
                        cornerRadius = 0.0,
                        children = node.content.content.flatMap { contentNode ->
                            calculator.displayItem(
                                contentNode,
                                itemInfo,
                                null,
                                availableWidth,
                                columnSpan,
                                layoutModifiers,
                                namespace,
                            )
                        },
                        columnSpan = columnSpan,
                        null,
                        null,
                        null,
                        listLayoutStyle = listLayoutStyleType,
                        null,
                        padding = EdgeInsets.zero,
                        null,
                        emptyList(),
                        null,
                        null,
                        null,
                        null,
                    )
                }
            },
            columnSpan = columnSpan,
            null,
            null,
            null,
            listLayoutStyle = listLayoutStyleType,
            null,
            padding = EdgeInsets.zero,
            null,
            emptyList(),
            null,
            null,
            null,
            null,
        )
    }
}

/**
 * Builds a fresh lambda and applies it at once, so nothing is kept between calls.
 */
internal fun forEachItemEvaluation(
    sizeCalculator: SizeCalculator,
    node: ForEachNode,
    info: ItemInfo,
    namespace: SplitNamespace,
    viewportWidth: Double,
    columnSpan: Int,
    modifiers: StylingLayoutModifiers,
    context: EvaluationContext,
): DisplayItem.Styling? =
    ForEachItemLambda(sizeCalculator, node, info, namespace, viewportWidth, columnSpan, modifiers)(context)
