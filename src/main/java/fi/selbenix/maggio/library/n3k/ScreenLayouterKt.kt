/*
 * Holds the helpers behind the screen layouter: the column cap, pixel-aligned rounding, evaluation
 * of layout conditions and evaluation of column metrics. Both evaluating functions catch any
 * Throwable, log a warning and fall back to false or null instead of propagating the error.
 */
@file:JvmName("ScreenLayouterKt")

package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import kotlin.math.ceil

const val maxColumns = 2

/**
 * The returned function rounds the magnitude up to a multiple of 1 / scaleFactor and keeps the
 * sign. With scale 2, 1.2 becomes 1.5 and -1.2 becomes -1.5. A zero scale fails the require check.
 */
fun makeRound(scaleFactor: Double): (Double) -> Double {
    require(scaleFactor != 0.0)
    val fixedBase = 1.0 / scaleFactor
    return { value ->
        val negate = value > 0
        val negation = if (negate) 1 else -1
        val negated = value * negation
        val ceil = ceil(negated / fixedBase).times(fixedBase)
        ceil * negation
    }
}

/**
 * The caller-supplied function turns a namespace of self.view plus the standard functions into the
 * evaluation context, so callers can overlay it on their own context.
 */
fun evaluateConditional(
    node: ExpressionTreeNode,
    info: ViewInfo,
    log: StylingLog,
    function: (MapNamespace) -> EvaluationContext,
): Boolean {
    val context = function(
        MapNamespace(
            hashMapOf<String, Any?>(
                "self" to mapOf("view" to info)
            ).apply {
                putAll(makeStandardFunctions().values)
            }
        )
    )

    return try {
        evaluateConditional(node, context)
    } catch (e: Throwable) {
        log.warn("Error evaluating screen layout conditional", e)
        false
    }
}

/**
 * Returns null when the layout defines no columns or when any expression throws. An expression
 * that yields null counts as 0.0.
 */
fun makeColumns(
    layout: ScreenLayout,
    log: StylingLog,
    context: EvaluationContext,
): Columns? {
    val columns = layout.content.columns
        ?: return null
    try {
        fun calc(expr: ExpressionTreeNode): Double {
            return evaluate(expr, context)?.let { forceAsDouble(it) } ?: 0.0
        }

        val width = calc(columns.width)
        val separator = calc(columns.separator)
        val sides = calc(columns.sides)
        return Columns(width, separator, sides)
    } catch (e: Throwable) {
        log.warn(
            "Failed to evaluate columns for screen layout",
            e,
            mapOf("screenLayout.content" to layout.content)
        )
        return null
    }
}
