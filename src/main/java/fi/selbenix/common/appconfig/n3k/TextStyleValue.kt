/*
 * Holds one text style: alignment, color, family, size expression, font style and weight.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleValue(
    val alignment: TextAlignment,
    val color: ColorVariantsOrReference,
    val family: String,
    val size: ExpressionTreeNode,
    val style: FontStyle,
    val weight: Int,
)
