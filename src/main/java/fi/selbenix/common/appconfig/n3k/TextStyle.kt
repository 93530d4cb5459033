/*
 * Represents a text style given either as an expression tree or as a fixed style value.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TextStyle {
    data class Expression(val expr: ExpressionTreeNode) : TextStyle()
    data class Value(val value: TextStyleValue) : TextStyle()

    /**
     * Casts safely and returns null for the other variant.
     */
    val asExpression: Expression?
        get() = this as? Expression
    val asValue: Value?
        get() = this as? Value
}
