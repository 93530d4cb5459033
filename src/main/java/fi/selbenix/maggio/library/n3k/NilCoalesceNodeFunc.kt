/*
 * Passes unevaluated nodes and their context to evaluateNilCoalesce, which decides their
 * evaluation.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

object NilCoalesceNodeFunc : (ExpressionTreeNode, ExpressionTreeNode, EvaluationContext) -> Any? by ::evaluateNilCoalesce
