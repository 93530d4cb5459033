/*
 * Groups seven optional expression trees for a text style: base, alignment, color, family, size,
 * style and weight.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleTemplate(
    val base: ExpressionTreeNode?,
    val alignment: ExpressionTreeNode?,
    val color: ExpressionTreeNode?,
    val family: ExpressionTreeNode?,
    val size: ExpressionTreeNode?,
    val style: ExpressionTreeNode?,
    val weight: ExpressionTreeNode?,
)
