/*
 * Builds a DisplayTextStyle by evaluating a text style template's expressions, with the macro's
 * arguments bound to the template's parameter names. Each of alignment, size, family, weight,
 * style and color comes first from the template's own expression, then from an optional base
 * TextStyle; if both are missing, an incomplete-value error is thrown. Family, style, weight and
 * size are resolved to a font descriptor through the context's fonts, and that descriptor is
 * paired with metrics from the context's typeface metrics.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleTemplate

internal data class TextStyleMacro(
    val template: TextStyleTemplate,
    val templateParams: List<String>
): Macro {
    override fun run(
        args: List<ExpressionTreeNode>,
        context: EvaluationContext
    ): Any {
        // Arguments are evaluated in the caller's context, so they cannot refer to the template's
        // own parameters.
        val argValues = args.map { it.evaluate(context) }
        // zip pairs names and values by position and drops any surplus on either side, so params
        // [a, b] with one argument bind only a.
        val paramContext = context.withOverlayNamespace(
            MapNamespace(templateParams.zip(argValues).toMap())
        )

        fun ExpressionTreeNode.eval(): Any? =
            evaluate(paramContext)

        // Alignment is looked up by name in the special namespace that
        // handles `.name`, so it is evaluated in a context that has that
        // namespace overlaid.
        val alignmentContext = paramContext.withOverlayNamespace(textAlignmentsNamespace.value)

        fun incomplete(param: String): Nothing {
            throw EvaluationError.IncompleteValue(TextStyleTemplate::class, param)
        }

        fun ExpressionTreeNode.badExpression(expected: Any, actual: String): Nothing {
            throw EvaluationError.BadExpressionType(
                expression = this,
                expected = expected.toString(),
                actual = actual
            )
        }

        // The base may evaluate to a namespace wrapper, whose source style is reused, or to a
        // TextStyle.Value; any other value is a bad-expression error, and null is a missing-value
        // error.
        val textStyleValue = template.base?.let { base ->
            val value = base.eval() ?: throw EvaluationError.MissingValue(base)
            if (value is EvaluationNamespaceTextStyleWrapper) {
                value.textStyle.source
            } else {
                (value as? TextStyle.Value ?: run {
                    base.badExpression("TextStyle or wrapper", value::class.toString())
                }).value
            }
        }

        // A template alignment overrides the base's alignment; an unset one falls back to the
        // base.
        val alignment = template.alignment?.let { node ->
            val value = node.evaluate(alignmentContext) ?: throw EvaluationError.MissingValue(node)
            value as? TextAlignment ?: node.badExpression("TextAlignment", value::class.toString())
        } ?: textStyleValue?.alignment ?: incomplete(param = "alignment")

        val size = template.size?.let {
            val value = it.eval() ?: throw EvaluationError.MissingValue(it)
            forceAsDouble(value)
        } ?: textStyleValue?.size?.let {
            val value = it.eval() ?: throw EvaluationError.MissingValue(it)
            forceAsDouble(value)
        } ?: incomplete(param = "size")

        // Evaluates a template field and converts it; null when the field is not set.
        fun <T: Any> pick(
            kp: (TextStyleTemplate) -> ExpressionTreeNode?,
            convert: (Any) -> T?,
            tType: String
        ): T? {
            // An unset field returns null so the caller falls back to the base, but a set field
            // that evaluates to null is an error rather than a fallback.
            val node = kp(template) ?: return null
            val value = node.eval() ?: throw EvaluationError.MissingValue(node)
            return convert(value) ?: node.badExpression(tType, value::class.toString())
        }

        val family = pick(
            { it.family },
            { it as? String },
            String::class.toString()
        ) ?: textStyleValue?.family ?: incomplete("family")

        val weight = pick(
            { it.weight },
            { it as? Int },
            Int::class.toString()
        ) ?: textStyleValue?.weight ?: incomplete("weight")

        val style = pick(
            { it.style },
            { it as? FontStyle },
            FontStyle::class.toString()
        ) ?: textStyleValue?.style ?: incomplete("style")

        // A null lookup raises FontNotFound, which reports family, style and weight but not size.
        val fontDescriptor = context.fonts.fontDescriptor(
            family = family,
            style = style,
            weight = weight,
            size = size
        ) ?: throw EvaluationError.FontNotFound(
            familyName = family,
            style = style,
            weight = weight
        )
        val typefaceWithSize = MeasuredFontDescriptor(
            fontDescriptor = fontDescriptor,
            metrics = context.typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
        )

        // A template color may be raw ColorVariants, converted through specColors, or an already
        // built DisplayColorVariants.
        val color = template.color?.let {
            val value = it.eval() ?: throw EvaluationError.MissingValue(it)
            (value as? ColorVariants)?.let { variants ->
                DisplayColorVariants.specColors(variants)
            } ?: (value as? DisplayColorVariants) ?: it.badExpression(
                "ColorVariants or DisplayColorStyle",
                value::class.toString()
            )
        } ?: run {
            // Inline variants on the base color win; otherwise its reference is looked up in the
            // caller's namespace, and a value that is not DisplayColorVariants gives null and so
            // an incomplete-color error.
            val colorRef = textStyleValue?.color ?: return@run null
            val variants = colorRef.asValue?.variants
            if (variants != null) {
                return@run DisplayColorVariants.specColors(variants)
            }
            val reference = colorRef.asRef?.reference ?: return@run null

            val value = context.namespace.value(reference)
            return@run (value as? DisplayColorVariants)
        } ?: incomplete("color")

        // source is the base style, or null when the template has no base.
        return DisplayTextStyle(
            alignment = alignment,
            font = typefaceWithSize,
            color = color,
            source = textStyleValue
        )
    }
}
