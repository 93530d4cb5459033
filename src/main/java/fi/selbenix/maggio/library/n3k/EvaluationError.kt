/*
 * A sealed hierarchy of exception types for evaluation failures, so a `when` over it can be
 * exhaustive. Each case except EmptyName is a data class whose fields hold the node, operands,
 * list, index or font details needed to report the failure.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import fi.selbenix.common.appconfig.n3k.FontStyle

/**
 * Errors thrown during expression evaluation.
 */
sealed class EvaluationError : Exception() {
    /**
     * Singleton with no payload; value() throws it for an empty name path, before any lookup
     * starts.
     */
    object EmptyName : EvaluationError()
    data class BadExpressionType(val expression: ExpressionTreeNode, val expected: String, val actual: String) : EvaluationError()
    /**
     * contextValue throws this when a value partway along a path cannot act as a namespace; actual
     * then holds that value's Kotlin class as text.
     */
    data class BadType(val expected: String, val actual: String) : EvaluationError()
    data class MissingValue(val node: ExpressionTreeNode) : EvaluationError()

    data class InvalidOperation(val operator: ExpressionOperator, val param1: Any, val param2: Any) : EvaluationError()

    data class IndexOutOfBounds(val indexable: List<*>, val index: Int) : EvaluationError()
    data class MissingSpecifierValue(val specifier: ExpressionTreeReferenceSpecifier) : EvaluationError()
    data class MissingReferenceValue(val reference: ExpressionTreeReference) : EvaluationError()
    data class IncompleteValue(val type: Any, val field: String) : EvaluationError()
    data class FontNotFound(val familyName: String, val style: FontStyle, val weight: Int) : EvaluationError()
}
