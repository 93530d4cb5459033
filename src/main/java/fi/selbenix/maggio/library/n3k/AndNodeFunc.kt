/*
 * Wraps evaluateAnd as a Function3 object; the two operand nodes and the context are passed
 * through unchanged and in the same order.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * Takes nodes rather than values, so evaluateAnd controls whether and when each side is evaluated.
 */
internal object AndNodeFunc : Function3<ExpressionTreeNode, ExpressionTreeNode, EvaluationContext, Any?> {
    override fun invoke(p1: ExpressionTreeNode, p2: ExpressionTreeNode, p3: EvaluationContext): Any? {
        return evaluateAnd(p1, p2, p3)
    }
}
