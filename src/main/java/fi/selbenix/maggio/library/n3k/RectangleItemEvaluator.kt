/*
 * Binds one evaluation context into a function object, so expression nodes can later be evaluated
 * against it by passing only the node.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

internal typealias RectangleEvaluateLambda = RectangleItemEvaluator

internal class RectangleItemEvaluator(private val evaluationContext: EvaluationContext) : (ExpressionTreeNode) -> Any? {
    /** Evaluates a value in [evaluationContext]. */
    override fun invoke(e: ExpressionTreeNode): Any? = evaluate(e, evaluationContext)
}
