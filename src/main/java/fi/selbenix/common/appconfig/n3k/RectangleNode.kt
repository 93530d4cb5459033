/*
 * Describes a rectangle whose height is required and whose other geometry, colour, condition and
 * tap target are optional expression trees.
 */
package fi.selbenix.common.appconfig.n3k

data class RectangleNode(
    val backgroundColor: ExpressionTreeNode?,
    val gradient: ParsedGradient?,
    val height: ExpressionTreeNode,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val tapTarget: ExpressionTreeNode?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
)
