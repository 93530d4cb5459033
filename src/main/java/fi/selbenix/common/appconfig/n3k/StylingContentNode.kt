/*
 * Immutable record of a content element's styling and layout settings. Most settings are nullable
 * expression trees; columnSpan, content and both lists are required.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Each bindings entry maps names to expression trees, and squeezeOrder is an ordered list of plain
 * strings.
 */
data class StylingContentNode(
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
)
