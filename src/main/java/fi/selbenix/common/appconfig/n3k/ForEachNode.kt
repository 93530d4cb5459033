/*
 * Holds container content, a source expression and an optional includeIf expression.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode(val content: ContainerContentNode, val includeIf: ExpressionTreeNode?, val source: ExpressionTreeNode)
