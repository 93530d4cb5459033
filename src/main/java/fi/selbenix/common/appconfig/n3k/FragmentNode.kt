/*
 * Holds a source expression and an optional includeIf expression.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode(val includeIf: ExpressionTreeNode?, val source: ExpressionTreeNode)
