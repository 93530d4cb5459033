package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

/**
 * A node's includeIf condition; a node without one is always included.
 */
typealias EvaluationExpressionReturningBool = ExpressionTreeNode

/**
 * Kotlin callers name the arguments; the rule itself is SizeCalculatorKt.evaluateIncludeIf.
 */
internal fun evaluateIncludeIf(
    includeIf: EvaluationExpressionReturningBool?,
    log: StylingLog,
    evaluationContext: EvaluationContext,
): Boolean = SizeCalculatorKt.evaluateIncludeIf(includeIf, log, evaluationContext)
