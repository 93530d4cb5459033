/*
 * Pairs a conditional expression tree with the styled content it guards.
 */
package fi.selbenix.common.appconfig.n3k

data class ItemLayout(
    val conditional: ExpressionTreeNode,
    val content: StylingContentNode
)
