/*
 * Lists the failures an expression run can raise as a sealed exception hierarchy, so callers can
 * match every case exhaustively.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode

sealed class RunError : Exception() {
    data class ReturnValueConversionFailure(val value: Any?, val expectedType: String) : RunError()
    data class MissingRequiredValue(val expression: ExpressionTreeNode) : RunError()
    data class BadNumberOfArguments(val expected: Int, val actual: Int) : RunError()
    /**
     * The index locates the parameter whose value failed to convert.
     */
    data class ParameterConversionFailure(val index: Int, val value: Any?, val expectedType: String) : RunError()
}
