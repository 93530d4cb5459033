/*
 * Holds one text element's settings, where most properties are unevaluated expression trees and
 * format, id and padding are plain values.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Only source and textStyle are required, so code reading any other property must handle null.
 */
data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val source: ExpressionTreeNode,
    val tapTarget: ExpressionTreeNode?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
)
