/*
 * Models padding as a sized value or an expression tree; each accessor yields null for the other
 * case.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ParsedPadding {
    val asExpression: Expression?
        get() = this as? Expression

    val asValue: Value?
        get() = this as? Value

    data class Value(val amount: Double, val unit: SizeUnit) : ParsedPadding()
    data class Expression(val expr: ExpressionTreeNode) : ParsedPadding()
}
