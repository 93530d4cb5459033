/*
 * Resolves text style specs into a DisplayTextStyle that carries alignment, a color pair, and a
 * font descriptor paired with its typeface metrics. The TextStyle overload either forwards a
 * literal value or evaluates an expression. An evaluated expression that is already a
 * DisplayTextStyle is accepted as it is, and one that is a TextStyleValue goes on to the
 * TextStyleValue overload. That overload resolves color, then size, then font, and logs a warning
 * and returns null at the first missing piece. Each call pushes a log context key, which is popped
 * on every exit.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.TextAlignment
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.TextStyleValue

/**
 * Properties of text in a particular display context: alignment, size, color
 */
data class DisplayTextStyle(
    val source: TextStyleValue?,
    val alignment: TextAlignment,
    val font: MeasuredFontDescriptor,
    val color: DisplayColorVariants,
) {
    companion object {
        fun make(
            textStyleValue: TextStyleValue,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            // The context key stays on the log for every warning below. The finally block pops it
            // on each return path, including the null returns and the caught exceptions.
            log.addContextKey("textStyleValue", textStyleValue)
            try {
                // A literal color value wins. Otherwise the reference is looked up by name in the
                // namespace, and an empty reference name or a namespace value that is not a
                // DisplayColorVariants yields null.
                val color = textStyleValue.color.asValue?.let {
                    DisplayColorVariants.specColors(it.variants)
                } ?: textStyleValue.color.asRef?.let {
                    (if (it.reference.isNotEmpty()) context.namespace.value(it.reference) else null) as? DisplayColorVariants
                }
                if (color == null) {
                    log.warn("Didn't find color in text style")
                    return null
                }
                // The size expression is evaluated in the context and coerced with forceAsDouble;
                // a null evaluation result means there is no valid size.
                val size = evaluate(textStyleValue.size, context)?.let { forceAsDouble(it) }
                if (size == null) {
                    log.warn("Didn't find valid size in text style")
                    return null
                }
                val fontDescriptor = context.fonts.fontDescriptor(textStyleValue, size)
                if (fontDescriptor == null) {
                    log.warn("Could not create font descriptor from text style")
                    return null
                }
                val typefaceMetrics = typefaceMetrics.metricsForFontDescriptor(fontDescriptor)
                return DisplayTextStyle(
                    source = textStyleValue,
                    alignment = textStyleValue.alignment,
                    font = MeasuredFontDescriptor(fontDescriptor, typefaceMetrics),
                    color = color,
                )
            } catch (e: Exception) {
                // Any exception from evaluation, namespace lookup or font creation becomes a
                // logged warning and a null result instead of propagating to the caller.
                log.warn("Caught an exception trying to create a DisplayTextStyle", e)
                return null
            } finally {
                log.popContext()
            }
        }

        fun make(
            specTextStyle: TextStyle,
            log: StylingLog,
            typefaceMetrics: TypefaceMetrics,
            context: EvaluationContext,
        ): DisplayTextStyle? {
            return when (specTextStyle) {
                is TextStyle.Value -> {
                    make(
                        textStyleValue = specTextStyle.value,
                        log = log,
                        typefaceMetrics = typefaceMetrics,
                        context = context,
                    )
                }

                is TextStyle.Expression -> {
                    // An expression may already evaluate to a finished DisplayTextStyle, which is
                    // returned as it is without adding a log context. A null or any other type is
                    // logged and yields null.
                    when (val evaluatedExpression = evaluate(expression = specTextStyle.expr, context = context)) {
                        is DisplayTextStyle -> {
                            evaluatedExpression
                        }

                        is TextStyleValue -> {
                            make(
                                textStyleValue = evaluatedExpression,
                                log = log,
                                typefaceMetrics = typefaceMetrics,
                                context = context,
                            )
                        }

                        else -> {
                            log.warn(
                                message = "Text style expression value was not a TextStyleValue",
                                map = mapOf(
                                    "value" to (evaluatedExpression ?: "(null)"),
                                ),
                            )
                            null
                        }
                    }
                }
            }
        }
    }
}
