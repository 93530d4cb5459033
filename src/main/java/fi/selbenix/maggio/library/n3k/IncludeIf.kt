package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A node's includeIf condition; a node without one is always included.
 */
typealias EvaluationExpressionReturningBool = ExpressionTreeNode

/**
 * Whether a node goes into the layout: true without a condition, else the condition's value. A
 * condition that fails or gives no Bool is logged and leaves the node out.
 */
internal fun evaluateIncludeIf(
    includeIf: EvaluationExpressionReturningBool?,
    log: StylingLog,
    evaluationContext: EvaluationContext,
): Boolean {
    if (includeIf == null) {
        return true
    }
    return try {
        evaluateConditional(includeIf, evaluationContext)
    } catch (e: Exception) {
        log.warn("Failed to evaluate includeIf", e, mapOf("includeIf" to includeIf))
        false
    }
}
