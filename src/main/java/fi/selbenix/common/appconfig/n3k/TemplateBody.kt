/*
 * Two-variant sealed body of a template, with typed accessors for each kind.
 */
package fi.selbenix.common.appconfig.n3k

sealed class TemplateBody {
    data class Expression(val expr: ExpressionTreeNode) : TemplateBody()
    data class TextStyle(val textStyleTemplate: TextStyleTemplate) : TemplateBody()

    /**
     * Returns null instead of throwing when this body is a TextStyle.
     */
    val asExpression: Expression?
        get() = this as? Expression

    val asTextStyle: TextStyle?
        get() = this as? TextStyle
}
