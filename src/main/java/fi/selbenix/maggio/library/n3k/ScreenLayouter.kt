/*
 * Picks the screen layout whose condition matches the view and answers geometry questions about
 * it: content bounds, column count, column origins and available width. The companion make first
 * tries each layout's condition. It then builds an expression namespace from view data, standard
 * functions, template macros and bindings, and evaluates the column metrics with it. It returns
 * null when no layout matches. The instance also serves as an evaluation namespace, and its
 * geometry and reordering properties are recomputed on every read rather than cached.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class ScreenLayouter(
    val assetAccess: AssetAccess,
    val bindings: Bindings,
    val columns: Columns?,
    val layoutSpec: LayoutSpecification,
    val scaler: ValueScaler,
    val screenLayout: ScreenLayoutContentNode,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
) : EvaluationNamespace {
    /**
     * With columns, x starts at the side margin rather than at the bounds' x, while y still comes
     * from the possibly centered bounds.
     */
    val origin: LayoutPoint
        get() {
            val bounds = bounds
            val columns = columns
            return when {
                columns != null -> LayoutRect.point(columns.sides, bounds.y)
                else -> bounds.origin
            }
        }

    /**
     * Returns 1 with no columns or a near-zero column width. Otherwise, for example with bounds
     * width 1000, sides 20, column width 300 and separator 20, 660 / 320 floors to 2, plus 1 gives
     * 3. The result is not capped here; availableWidth caps it at maxColumns.
     */
    val numberOfColumns: Int
        get() {
            val columns = columns ?: return 1
            if (columns.width < 0.0001) {
                return 1
            }
            // One column always fits; count how many more fit into the remaining width.
            return ceil(bounds.width - 2 * columns.sides - columns.width)
                .let { it / floor(columns.width + columns.separator) }
                .let { floor(it) }
                .toInt()
                .coerceAtLeast(0)
                .plus(1)
        }

    /**
     * A non-positive atNumberOfColumns means the computed column count is used, and either count
     * is capped at maxColumns. With the metrics above that gives 2 * 300 + 1 * 20 = 620. Without
     * columns the result is the full bounds width.
     */
    fun availableWidth(atNumberOfColumns: Int): Double {
        val columns = columns
        if (columns == null) {
            return bounds.width
        } else {
            var columnCount = when {
                atNumberOfColumns > 0 -> atNumberOfColumns
                else -> numberOfColumns
            }
            columnCount = min(columnCount, maxColumns)

            return columnCount * columns.width + (columnCount - 1) * columns.separator
        }
    }

    /**
     * Indexes at or beyond maxColumns, or a missing column setup, fall back to origin.x. Otherwise
     * column 1 with sides 20, width 300 and separator 20 gives 20 + 300 + 20 = 340.
     */
    fun originX(column: Int): Double {
        if (column >= maxColumns) {
            return origin.x
        }

        val columns = columns ?: return origin.x
        return columns.sides + (column * columns.width) + (column * columns.separator)
    }

    /**
     * A missing or non-positive rootWidth leaves the view bounds unchanged. A view width of 1000
     * with rootWidth 800 gives xInset 100 and width 800. A rootWidth wider than the view gives a
     * negative inset and a width equal to rootWidth.
     */
    val bounds: LayoutRect
        get() {
            val bounds = viewInfo.bounds
            val requestedWidth = screenLayout.rootWidth
                ?.takeIf {
                    it > 0
                }
                ?: return bounds

            // Center the requested root width horizontally within the view bounds.
            val xInset = (bounds.width - requestedWidth) / 2.0
            return LayoutRect(
                x = xInset,
                y = bounds.y,
                width = bounds.width - xInset * 2,
                height = bounds.height,
            )
        }

    /**
     * The returned function rounds away from zero to the next multiple of one device pixel at the
     * view's scale, as makeRound describes.
     */
    fun makeRounder(): (Double) -> Double {
        return makeRound(viewInfo.scale)
    }

    /**
     * Builds a fresh evaluation context on each read and returns the rule of the first entry whose
     * condition is true. It returns null when the modifier is absent or nothing matches. Binding
     * values are merged last, so a binding with the same key as self or a standard function
     * replaces it.
     */
    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() {
            val reorderSmallGroupItems = layoutSpec.layoutModifiers.reorderSmallGroupItems
                ?: return null

            val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width
            val namespaceMap = hashMapOf<String, Any?>(
                "self" to mapOf(
                    "rootWidth" to rootWidth,
                    "view" to viewInfo,
                    "columnCount" to numberOfColumns,
                )
            )
            namespaceMap.putAll(makeStandardFunctionsMap())
            namespaceMap.putAll(bindings.values)
            val context = DefaultContext(
                assetAccess = assetAccess,
                fonts = Fonts.make(layoutSpec),
                scaler = scaler,
                namespace = MapNamespace(namespaceMap),
                typefaceMetrics = typefaceMetrics,
            )
            return reorderSmallGroupItems.rules
                .firstOrNull { rule ->
                    evaluateConditional(rule.condition, context)
                }
                ?.rule
        }

    /**
     * contentAreaWidth is availableWidth at the computed column count, so it is capped at
     * maxColumns; any other name yields null.
     */
    override fun get(name: String): Any? {
        return when (name) {
            "columnCount" -> numberOfColumns
            "width" -> viewInfo.bounds.width
            "contentAreaWidth" -> availableWidth(atNumberOfColumns = numberOfColumns)
            else -> null
        }
    }

    companion object {
        fun make(
            assetAccess: AssetAccess,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            viewInfo: ViewInfo,
            textSizeMultiplier: Double,
            typefaceMetrics: TypefaceMetrics,
        ): ScreenLayouter? {
            val scaler = ValueScaler(viewInfo.scale, textSizeMultiplier)
            val context = DefaultContext(
                assetAccess = assetAccess,
                fonts = Fonts(emptyList()),
                scaler = scaler,
                namespace = MapNamespace(),
                typefaceMetrics = typefaceMetrics,
            )
            // Layouts are tried in declaration order and the first whose conditional holds wins.
            // Conditions here see only self.view and standard functions with an empty font list,
            // and a condition that throws counts as false.
            val layout = layoutSpec.screenLayouts
                .firstOrNull {
                    evaluateConditional(
                        node = it.conditional,
                        info = viewInfo,
                        log = log,
                    ) { namespace ->
                        context.withOverlayNamespace(namespace)
                    }
                }
                ?: return null

            // self here also offers rootWidth and assetPackImages, which the namespace used for
            // layout selection lacks.
            val namespaceMap = hashMapOf<String, Any?>(
                "self" to hashMapOf(
                    "rootWidth" to (layout.content.rootWidth ?: viewInfo.bounds.width),
                    "assetPackImages" to EvaluationNamespaceCallableWrapper(
                        callable = assetAccess::image
                    ),
                    "view" to viewInfo,
                )
            )
            namespaceMap.putAll(makeStandardFunctionsMap())
            namespaceMap.putAll(Templates(spec = layoutSpec).macros)
            namespaceMap["textSizeMultiplier"] = textSizeMultiplier

            val layoutContext = DefaultContext(
                assetAccess = assetAccess,
                fonts = Fonts.make(layoutSpec),
                scaler = scaler,
                namespace = MapNamespace(namespaceMap),
                typefaceMetrics = typefaceMetrics,
            )
            // Bindings are evaluated against the context built so far and then merged into the
            // same map before the column overlay is created, so column expressions can reference
            // binding values.
            val bindings = Bindings.tryWithSpec(layoutSpec, log, layoutContext)
            namespaceMap.putAll(bindings.values)
            val columns = makeColumns(
                layout = layout,
                log = log,
                context = layoutContext.withOverlayNamespace(MapNamespace(namespaceMap)),
            )
            // A null columns result still yields a layouter, which then treats the whole bounds as
            // a single column.
            return ScreenLayouter(
                assetAccess = assetAccess,
                bindings = bindings,
                columns = columns,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayout = layout.content,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
            )
        }
    }
}
