/*
 * Evaluates one text node against an evaluation context and measures it, producing a sized text
 * display item or null. Null comes back when the include condition fails, and also, with a logged
 * warning, when the style or text cannot be resolved. The class is itself a function of
 * EvaluationContext, and textItemEvaluation builds one and calls it once. Control runs in this
 * order: include check, lookup of source and style, padding, building the text, max width,
 * StaticLayout measurement and conversion from pixels to points. Last, the item is stored in the
 * namespace under its id.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AlignmentSpan
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextStyle
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

internal typealias ThrowingTextItemLambda = SizeCalculatorThrowingTextItem

/**
 * availableWidth is the width before padding and is used only when the node has no maxWidth
 * expression.
 */
internal class SizeCalculatorThrowingTextItem(
    val calculator: SizeCalculator,
    private val node: TextNode,
    private val namespace: SplitNamespace,
    private val availableWidth: Double
) : (EvaluationContext) -> DisplayItem.Text? {

    override fun invoke(evaluationContext: EvaluationContext): DisplayItem.Text? {
        val includeIf: EvaluationExpressionReturningBool? = node.includeIf
        // Returns null without a warning here when the include condition evaluates to false.
        if (!evaluateIncludeIf(includeIf = includeIf, log = calculator.log,
                evaluationContext = evaluationContext)) {
            return null
        }

        val contextLookup = ContextLookup(evaluationContext)

        val maxWidthConverter = MaxWidthConverter(this)

        val sourceValue = contextLookup(node.source)
        val textStyleValue = contextLookup(node.textStyle)

        if (textStyleValue == null) {
            calculator.log.warn("No text style found", null, mapOf(
                "expression" to node.textStyle))
            return null
        }

        // Resolution order: a namespace wrapper's prebuilt style, then a spec TextStyle converted
        // with DisplayTextStyle.make, then a value that already is a DisplayTextStyle. Any other
        // type yields null.
        val textStyle = when (val namespaceWrapper = textStyleValue as? EvaluationNamespaceTextStyleWrapper) {
            null -> {
                val specTextStyle = textStyleValue as? TextStyle
                when (val displayTextStyle = specTextStyle?.let { DisplayTextStyle.make(specTextStyle = it, log = calculator.log, typefaceMetrics = calculator.typefaceMetrics, context = evaluationContext) }) {
                    null -> {
                        textStyleValue as? DisplayTextStyle
                    }

                    else -> {
                        displayTextStyle
                    }
                }
            }

            else -> {
                namespaceWrapper.textStyle
            }
        }

        if (textStyle == null) {
            calculator.log.warn("Text style expression resulted in unrecognized type", null, mapOf(
                "expression" to node.textStyle,
                "value" to textStyleValue))
            return null
        }

        // Node padding is resolved through the namespace and rounded with the calculator's
        // rounder, and a node without padding gets zero insets.
        val edgeInsets: EdgeInsets = node.padding?.let {
            calculator.edgeInsets(
                elementPadding = it, namespace = namespace
            )
        }?.rounded(calculator.rounder) ?: EdgeInsets.zero

        // Without a format the source must already be a String. With a format only Date and
        // article-wrapper sources are accepted. Each failing branch logs and returns null from
        // invoke itself, because run is inline.
        val text: String = run {
            val format: String? = node.format
            if (format == null) {
                if (sourceValue is String) {
                    sourceValue
                } else {
                    calculator.log.warn("No text value found", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                    return null
                }
            } else {
                if (sourceValue is Date) {
                    val formatted = calculator.formatDate(date = sourceValue, formatReference = format, namespace = namespace)
                    if (formatted != null) {
                        formatted
                    } else {
                        calculator.log.warn("Failed to format date", null, mapOf("date" to sourceValue, "format" to format))
                        return null
                    }
                } else if (sourceValue is EvaluationNamespaceArticleWrapper) {
                    val formatted = calculator.formatText(article = sourceValue.article, formatReference = format)
                    if (formatted != null) {
                        formatted
                    } else {
                        calculator.log.warn("Failed to format text", null, mapOf("article" to sourceValue.article, "format" to format))
                        return null
                    }
                } else {
                    calculator.log.warn("Unsupported format source value type", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                    return null
                }
            }
        }

        // Background is optional; a missing node value or a lookup that gives null leaves it null,
        // and the item then uses clear.
        val backgroundColor: DisplayColorVariants? = node.backgroundColor?.let { node ->
            contextLookup(node)?.let {
                calculator.color(value = it)
            }
        }

        // An explicit maxWidth is evaluated with requireEvaluate and passed through
        // maxWidthConverter. Otherwise available width is floored and padding width rounded up,
        // e.g. 320.7 and 16.2 give 320 - 17 = 303.
        val maxWidth: Double = node.maxWidth?.let { maxWidth ->
            val widthValue = calculator.requireEvaluate(
                expression = maxWidth,
                node = node,
                property = "maxWidth",
                namespace = namespace)
            maxWidthConverter(widthValue)
        } ?: (floor(availableWidth) - ceil(edgeInsets.width))

        val spannableString: SpannableString = SpannableString(text)
        // JUSTIFIED maps to ALIGN_NORMAL, so justified text is laid out like LEFT, and the builder
        // below also sets JUSTIFICATION_MODE_NONE.
        val alignment: Layout.Alignment = run {
            val alignment = textStyle.alignment
            when (alignment) {
                HorizontalAlignment.LEFT -> Layout.Alignment.ALIGN_NORMAL
                HorizontalAlignment.CENTER -> Layout.Alignment.ALIGN_CENTER
                HorizontalAlignment.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                HorizontalAlignment.JUSTIFIED -> Layout.Alignment.ALIGN_NORMAL
            }
        }

        // The span covers the whole text and travels with the display item; the layout below
        // measures the plain String, so the span does not change the measured size.
        spannableString.setSpan(
            AlignmentSpan.Standard(alignment),
            0,
            text.length,
            Spanned.SPAN_PARAGRAPH)

        val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.setTypeface(textStyle.font.fontDescriptor.typeface)
        // The style's font size is turned into pixels by calculator.scaler, and letter spacing is
        // fixed at zero for measurement.
        textPaint.textSize = calculator.scaler.scaleTextSizeToPixels(textStyle.font.fontDescriptor.size).toFloat()
        textPaint.letterSpacing = 0.0f

        // From API 23 the builder is used with font padding included, high-quality breaking,
        // normal hyphenation and no line limit. Older devices use the constructor with the same
        // spacing values, but take alignment from the style's side.
        val staticLayout: StaticLayout = run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val builder: StaticLayout.Builder = StaticLayout.Builder.obtain(
                    text,
                    0,
                    text.length,
                    textPaint,
                    dpToPixels(maxWidth).toInt())
                builder.setLineSpacing(0.0f, 1.0f)
                builder.setIncludePad(true)
                builder.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                builder.setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                builder.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                builder.setMaxLines(Int.MAX_VALUE)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setUseLineSpacingFromFallbacks(true)
                }

                builder.build()
            } else {
                StaticLayout(
                    text,
                    textPaint,
                    dpToPixels(maxWidth).toInt(),
                    when (textStyle.alignment.side) {
                        HorizontalAlignmentSide.LEFT -> Layout.Alignment.ALIGN_NORMAL
                        HorizontalAlignmentSide.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
                        HorizontalAlignmentSide.CENTER -> Layout.Alignment.ALIGN_CENTER
                    },
                    1.0f,
                    0.0f,
                    true)
            }
        }

        // Desired single-line width plus one pixel, capped by the layout width
        val width: Double = ceil(pxToPoints(min(Layout.getDesiredWidth(text, textPaint) + 1, staticLayout.width.toFloat()).toDouble()))

        // Height is the full layout height including font padding, converted to points and rounded
        // up like the width above.
        val height: Double = ceil(pxToPoints(staticLayout.height.toDouble()))

        // textFirstBaseline negates the font metrics' ascent and textLastBaseline subtracts the
        // descent from the measured height; both come from the style's font metrics, not from the
        // layout.
        val displayItem: DisplayItem.Text = DisplayItem.Text(
            backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
            id = node.id,
            firstBaseline = node.firstBaseline,
            fontDescriptor = textStyle.font.fontDescriptor,
            foregroundColor = textStyle.color,
            midY = node.midY,
            padding = edgeInsets,
            size = Size(width, height),
            tapTarget = node.tapTarget?.let { contextLookup(it) },
            text = text,
            spannableString = spannableString,
            textFirstBaseline = -textStyle.font.metrics.ascent.toDouble(),
            textLastBaseline = height - textStyle.font.metrics.descent,
            x = node.x,
            y = node.y,
        )

        // Later evaluations can look the item up by its id; a repeated id overwrites the earlier
        // entry in the local map.
        node.id?.let {
            namespace.set(name = it, value = displayItem)
        }

        return displayItem
    }

}

/**
 * Creates a one-shot evaluator with the viewport width as its available width and invokes it at
 * once.
 */
internal fun textItemEvaluation(
    sizeCalculator: SizeCalculator,
    node: TextNode,
    namespace: SplitNamespace,
    viewportWidth: Double,
    context: EvaluationContext,
): DisplayItem.Text? = SizeCalculatorThrowingTextItem(sizeCalculator, node, namespace, viewportWidth)(context)
