/*
 * Wraps an EvaluationContext as a function, so expression tree nodes are evaluated against it by
 * plain invocation.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal typealias ContextLookup = TextItemEvaluateLambda

internal class TextItemEvaluateLambda(
    val evaluationContext: EvaluationContext,
) : (ExpressionTreeNode) -> Any? {
    override fun invoke(e: ExpressionTreeNode): Any? {
        return evaluate(e, evaluationContext)
    }
}
