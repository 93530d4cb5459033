/*
 * Builds sized display items for a list of articles, section titles and banner ads by picking a
 * layout for each one, working out its column span and width, and laying out the layout's node
 * tree. displayItems first selects the layouts, then sizes the items in order. Each successfully
 * sized item's local names are handed to later items as "previous". Each node kind has two
 * methods. The wrapper pushes log context, turns any exception into a logged warning and a null
 * result, and always pops the context. The throwing variant borrows a pooled evaluation context
 * and hands the work to a top-level evaluation function, passing this calculator along. The
 * instance keeps plain mutable state across calls: a date-formatter cache and a pool of reusable
 * evaluation contexts.
 */
package fi.selbenix.maggio.library.n3k

import android.os.Build
import fi.selbenix.ads.interfaces.Clock
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.DateFormat
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.GradientColor
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import java.text.Format
import java.util.Date
import kotlin.math.roundToInt

/**
 * Holds the collaborators that node evaluation needs. The companion's make builds one from fewer
 * inputs, deriving fonts, layoutSelector, rounder and constantNamespace itself. constantNamespace
 * is the shared constants layer under every per-item SplitNamespace, and it is also the only
 * namespace used for layout selection.
 */
class SizeCalculator(
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val clock: Clock,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace,
) {
    /**
     * Pairs a sized item with the local names of the namespace it was sized in. displayItems keeps
     * the names so that later items can read them through "previous".
     */
    data class SizingResult(val item: SizedItem, val names: Map<String, Any?>)

    /**
     * Caches formatters keyed only by format reference, so the first namespace that resolves a
     * reference decides the pattern for all later calls. The locale is read only when a formatter
     * is built. Entries are never removed.
     */
    private var dateFormatters: MutableMap<String, Format> = mutableMapOf()
    /**
     * Holds the contexts that are not currently lent out. Nested node evaluation borrows one
     * context per level, and each context is added back when its level finishes.
     */
    private var evaluationContexts: MutableList<MutableNamespaceContext> = mutableListOf()

    /**
     * Turns an evaluated value into display color variants. An Int or a Color gives the same color
     * int for both variants, so 0xFF000000 becomes (0xFF000000, 0xFF000000). A ColorVariants goes
     * through specColors, and an existing DisplayColorVariants is returned unchanged. Anything
     * else, null included, logs a warning and yields null.
     */
    fun color(value: Any?): DisplayColorVariants? {
        return when (value) {
            is DisplayColorVariants -> value
            is Int -> DisplayColorVariants(value, value)
            is ColorVariants -> DisplayColorVariants.specColors(value)
            is Color -> DisplayColorVariants(value.asColorInt, value.asColorInt)
            else -> {
                // A null value is logged as the text "(null)" so the log map gets a non-null
                // value.
                log.warn("Can't convert a value to a color", null, mapOf("value" to (value ?: "(null)")))
                null
            }
        }
    }

    /**
     * Converts a parsed gradient by evaluating each stop's color expression in the given
     * namespace. A stop whose expression evaluates to null, or to something color() can't convert,
     * throws InvalidColorException, so one bad stop fails the whole gradient.
     */
    fun displayGradient(gradient: ParsedGradient, namespace: SplitNamespace): DisplayGradient {
        // The first throw reports the gradient color itself, because there is no evaluated value
        // yet. The second throw reports the value that could not be converted.
        fun makeColor(gradientColor: GradientColor): DisplayColorVariants {
            val evaluated = namespace.value(gradientColor.color)
                    ?: throw InvalidColorException(gradientColor)
            return color(evaluated) ?: throw InvalidColorException(evaluated)
        }

        // colors and locations are both mapped from gradient.colors in the same order, so
        // colors[i] sits at locations[i]. For stops (red at 0.0, blue at 1.0), that gives colors
        // [red, blue] and locations [0.0, 1.0].
        return DisplayGradient(
            startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint),
            endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint),
            type = DisplayGradientType.fromGradientKind(gradient.kind),
            colors = gradient.colors.map(::makeColor),
            locations = gradient.colors.map { it.position }
        )
    }

    /**
     * Works in two passes. The first pass selects a layout for each item and drops items whose
     * layout is ignored or not found. The second pass sizes the remaining items in input order. An
     * item that fails to size is also dropped and adds nothing to "previous". For items A, B, C
     * where B has no layout, C sees only A's names. Empty input gives an empty list.
     */
    @Suppress("ComplexMethod")
    fun displayItems(
        itemInfos: List<ItemInfo>,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<SizedItem> {
        // Layout selection only sees the constants, not the per-item "self" names. Those names are
        // built later, in the private displayItem.
        val itemSpecs = itemInfos.mapNotNull { info ->
            val definition = layoutSelector.layout(
                itemInfo = info,
                namespace = constantNamespace
            )
            
            // Ignore drops the item without a warning. NotFound drops it with a warning that
            // identifies the item by its kind. Only Layout pairs the item with its layout for the
            // second pass.
            when (definition) {
                is SelectedLayout.Ignore -> null
                is SelectedLayout.NotFound -> when (info) {
                    is ItemInfo.Article -> {
                        log.warn(
                            "Couldn't find layout for article",
                            null,
                            mapOf(
                                "title" to (info.info.article.title ?: "(no title)"),
                                "guid" to (info.info.article.id ?: "(no id)"),
                            )
                        )
                        // Returning null here removes the article from itemSpecs through
                        // mapNotNull.
                        null
                    }
                    is ItemInfo.Title -> {
                        log.warn(
                            "Couldn't find layout for title",
                            null,
                            mapOf("title" to info.info.title)
                        )
                        null
                    }
                    is ItemInfo.BannerAd -> {
                        log.warn(
                            "Couldn't find layout for banner ad",
                            null,
                            mapOf("id" to info.info.bannerAd.id)
                        )
                        null
                    }
                }
                is SelectedLayout.Layout -> info to definition.itemLayout
            }
        }

        // Names of each sized item, exposed to later items as "previous".
        val previousValues = mutableListOf<Map<String, Any?>>()
        val resultItems = mutableListOf<SizedItem>()
        // The order matters. Each item is sized before its names are appended, so an item never
        // sees itself or any later item in previousValues. The same list object is passed each
        // time, and it grows as sizing goes on.
        itemSpecs.forEach { (info, layout) ->
            val result = displayItem(
                modifiers = layoutModifiers,
                info = info,
                layout = layout,
                previousItems = previousValues
            )
            // A null result means the column span or the styling failed. That item is skipped
            // entirely.
            if (result != null) {
                // Articles also expose their raw NewsArticle under "article". The copy made by
                // toMutableMap keeps the result's own map unchanged. In the namespace, by
                // contrast, the article was wrapped in EvaluationNamespaceArticleWrapper.
                val namesToAdd = if (info is ItemInfo.Article) {
                    result.names.toMutableMap().apply {
                        this["article"] = info.info.article
                    }
                } else {
                    result.names
                }
                previousValues.add(namesToAdd)
                resultItems.add(result.item)
            }
        }
        return resultItems
    }

    /**
     * Sizes one item against its selected layout. It builds a SplitNamespace whose "self" map
     * carries the item's data, the screen layouter as "root" and the earlier items' names as
     * "previous". It then evaluates the column span, turns the span into an available width and
     * styles the layout content with no viewport height. A null span or a null styling result
     * gives null.
     */
    private fun displayItem(
        modifiers: StylingLayoutModifiers,
        info: ItemInfo,
        layout: ItemLayout,
        previousItems: List<Map<String, Any?>>,
    ): SizingResult? {
        // Only articles get a forced height, looked up by article uuid, and only articles wrap
        // "previous" in EvaluationNamespaceCollectionWrapper. Titles and banner ads pass the raw
        // list.
        fun processArticleItem(info: ItemInfo.Article): SizingResult? {
            // This log context is popped in the finally block below, so it is removed on every
            // exit path, including the early return for a missing column span.
            run {
                val title = info.info.article.title ?: "(no title)"
                val guid = info.info.article.id ?: "(no id"
                log.addContext(mapOf("title" to title, "guid" to guid))
            }
            try {
                // "assetPackImages" exposes assetAccess::image as a callable value that layout
                // expressions can invoke.
                val namespace = SplitNamespace(
                    constants = constantNamespace,
                    localValues = mapOf(
                        "self" to mapOf(
                            "article" to EvaluationNamespaceArticleWrapper(info.info.article),
                            "articleInfo" to info.info,
                            "root" to screenLayouter,
                            "assetPackImages" to EvaluationNamespaceCallableWrapper(assetAccess::image),
                            "previous" to EvaluationNamespaceCollectionWrapper(previousItems),
                        )
                    )
                )

                // This return leaves processArticleItem with null, but the finally block still
                // pops the article's log context.
                val columnSpan = layoutColumnSpan(layout = layout, namespace = namespace)
                        ?: return null

                // The width is derived only from the column count. Every item starts with an open
                // height (viewportHeight is null).
                val width = screenLayouter.availableWidth(atNumberOfColumns = columnSpan)
                val styling = stylingItem(
                    node = layout.content,
                    info = info,
                    viewportWidth = width,
                    viewportHeight = null,
                    forcedHeight = modifiers.forcedHeight(info.info.article.uuid()),
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
                return if (styling != null) {
                    // names is the namespace's local values, which is the "self" map built above.
                    // displayItems stores it for later items.
                    SizingResult(
                        item = SizedItem.Article(ArticleItem(articleInfo = info.info, displayItem = styling)),
                        names = namespace.allLocalValues
                    )
                } else {
                    null
                }
            } finally {
                log.popContext()
            }
        }

        return when (info) {
            is ItemInfo.Article -> processArticleItem(info)

            is ItemInfo.BannerAd -> {
                // Banner ads push no log context of their own and expose no assetPackImages, only
                // "root" and "previous".
                val namespace = SplitNamespace(
                    constants = constantNamespace,
                    localValues = mapOf(
                        "self" to mapOf(
                            "root" to screenLayouter,
                            "previous" to previousItems,
                        )
                    )
                )
                // This return leaves displayItem itself with null, so the banner ad is dropped.
                val columnSpan = layoutColumnSpan(
                    layout = layout,
                    namespace = namespace
                )
                    ?: return null
                val width = screenLayouter.availableWidth(atNumberOfColumns = columnSpan)
                val styling = stylingItem(
                    node = layout.content,
                    info = info,
                    viewportWidth = width,
                    viewportHeight = null,
                    forcedHeight = null,
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
                if (styling != null) {
                    SizingResult(
                        item = SizedItem.BannerAd(
                            BannerAdItem(bannerAdInfo = info.info, displayItem = styling)
                        ),
                        names = namespace.allLocalValues
                    )
                } else {
                    null
                }
            }

            is ItemInfo.Title -> {
                // The title and its type identify log entries for this item until the finally
                // block pops them.
                run {
                    val title = info.info.title
                    val type = info.info.type
                    log.addContext(mapOf("title" to title, "type" to type))
                }

                try {
                    // Titles expose their info as "titleInfo" and do get assetPackImages, unlike
                    // banner ads.
                    val namespace = SplitNamespace(
                        constants = constantNamespace,
                        localValues = mapOf(
                            "self" to mapOf(
                                "titleInfo" to info.info,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceCallableWrapper(assetAccess::image),
                                "previous" to previousItems,
                            )
                        )
                    )

                    // As with articles, the early return still runs the finally block and pops the
                    // title's log context.
                    val columnSpan = layoutColumnSpan(
                        layout = layout,
                        namespace = namespace
                    )
                            ?: return null

                    val width = screenLayouter.availableWidth(atNumberOfColumns = columnSpan)
                    val styling = stylingItem(
                        node = layout.content,
                        info = info,
                        viewportWidth = width,
                        viewportHeight = null,
                        forcedHeight = null,
                        columnSpan = columnSpan,
                        modifiers = modifiers,
                        namespace = namespace
                    )
                    if (styling != null) {
                        SizingResult(
                            item = SizedItem.Title(TitleItem(titleInfo = info.info, displayItem = styling)),
                            names = namespace.allLocalValues
                        )
                    } else {
                        null
                    }
                } finally {
                    log.popContext()
                }
            }
        }
    }

    /**
     * Dispatches one layout node to its builder and always returns a list. This lets container
     * nodes flatten their children into one sequence. Single-node kinds give zero items on failure
     * or one item on success. A spacer always gives exactly one item, and a container can give any
     * number.
     */
    fun displayItem(
        node: LayoutNode,
        info: ItemInfo,
        viewportHeight: Double?,
        viewportWidth: Double,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        return when (node) {
            is LayoutNode.StylingContent -> {
                val item = stylingItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    forcedHeight = null,
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
                // stylingItem has already caught and logged any error, so a failed node becomes an
                // empty list instead of an exception.
                if (item != null) listOf(item) else listOf()
            }
            is LayoutNode.Spacer -> {
                listOf(DisplayItem.Spacer)
            }
            is LayoutNode.ContainerContent -> {
                // Containers are not wrapped in their own log context or try/catch. Each child
                // handles its own failures inside the recursive displayItem call.
                containerItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
            }
            is LayoutNode.Rectangle -> {
                val item = rectangleItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    namespace = namespace
                )
                if (item != null) listOf(item) else listOf()
            }
            is LayoutNode.Text -> {
                val item = textItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    namespace = namespace
                )
                if (item != null) listOf(item) else listOf()
            }
            is LayoutNode.Image -> {
                val item = imageItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    modifiers = modifiers,
                    namespace = namespace
                )
                if (item != null) listOf(item) else listOf()
            }
            is LayoutNode.Fragment -> {
                val item = fragmentItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
                if (item != null) listOf(item) else listOf()
            }
            is LayoutNode.ForEach -> {
                val item = forEachItem(
                    node = node.node,
                    info = info,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    columnSpan = columnSpan,
                    modifiers = modifiers,
                    namespace = namespace
                )
                if (item != null) listOf(item) else listOf()
            }
        }
    }

    /**
     * Borrows a pooled context and delegates the loop work to forEachItemEvaluation, passing this
     * calculator along with the item, the namespace and the width. Any exception propagates to
     * forEachItem.
     */
    private fun throwingForEachItem(
        node: ForEachNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            forEachItemEvaluation(
                sizeCalculator = this,
                node = node,
                info = info,
                namespace = namespace,
                viewportWidth = viewportWidth,
                columnSpan = columnSpan,
                modifiers = modifiers,
                context = context
            )
        }
    }

    /**
     * Adds the loop source to the log context so warnings raised inside the loop carry it. Any
     * exception is logged and becomes null, so one failing loop doesn't abort its siblings. The
     * context key is popped in every case.
     */
    private fun forEachItem(
        node: ForEachNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        log.addContextKey(key = "forEach.source", value = node.source)
        return try {
            throwingForEachItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                columnSpan = columnSpan,
                modifiers = modifiers,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing foreach node", error)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Resolves a fragment by name and styles its content in the caller's namespace, so the
     * fragment sees the same names as the node that includes it. If includeIf is false, the source
     * isn't a String, or no fragment has that name, the result is null.
     */
    private fun throwingFragmentItem(
        node: FragmentNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }

            // The source is an expression, so the fragment name can be computed. For example, an
            // expression yielding "header" selects the fragment named "header".
            val sourceValue = evaluate(node.source, context)
            if (sourceValue is String) {
                // This second context key is nested inside the one pushed by fragmentItem, and it
                // is popped in the inner finally block. That keeps the log context stack balanced:
                // two pushes, two pops.
                log.addContextKey("fragment.source.name", sourceValue)
                try {
                    // find returns the first fragment whose name matches, so duplicate names
                    // resolve to the earliest entry in fragmentLayouts.
                    val fragment = layoutSpec.fragmentLayouts.find { it.name == sourceValue } ?:
                    run {
                        log.warn("No fragment with name found")
                        return@inContextWithNamespace null
                    }
                    // This nested stylingItem call runs while this lambda still holds its pooled
                    // context, so the nested evaluation borrows a second context or creates a new
                    // one.
                    return@inContextWithNamespace stylingItem(
                        node = fragment.content,
                        info = info,
                        viewportWidth = viewportWidth,
                        viewportHeight = viewportHeight,
                        forcedHeight = null,
                        columnSpan = columnSpan,
                        modifiers = modifiers,
                        namespace = namespace
                    )
                } finally {
                    log.popContext()
                }
            } else {
                log.warn("Fragment source value was not string", null, mapOf(
                    "sourceValue" to (sourceValue ?: "(null)")
                ))
                return@inContextWithNamespace null
            }
        }
    }

    /**
     * Tags log output with the fragment source expression. An exception from the lookup or from
     * styling becomes a logged warning and a null result, and the tag is always popped.
     */
    private fun fragmentItem(
        node: FragmentNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        log.addContextKey(key = "fragment.source", value = node.source)
        return try {
            throwingFragmentItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                columnSpan = columnSpan,
                modifiers = modifiers,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing fragment node", error)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Any exception in styling a node becomes a warning and null, so the parent sees the node as
     * absent. displayItems then drops the whole item when the failing node is the root content.
     * The node id, or "(no id)", is pushed first and popped in finally.
     */
    private fun stylingItem(
        node: StylingContentNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        forcedHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        log.addContextKey(key = "content.id", value = node.id ?: "(no id)")

        return try {
            throwingStylingItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                forcedHeight = forcedHeight,
                columnSpan = columnSpan,
                modifiers = modifiers,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing styling node", error)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Borrows a pooled context for stylingItemEvaluation. The forced height passed in is non-null
     * only for an article's root content. Nested calls from displayItem and throwingFragmentItem
     * always pass null.
     */
    private fun throwingStylingItem(
        node: StylingContentNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        forcedHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            stylingItemEvaluation(
                sizeCalculator = this,
                node = node,
                namespace = namespace,
                forcedHeight = forcedHeight,
                viewportWidth = viewportWidth,
                info = info,
                columnSpan = columnSpan,
                modifiers = modifiers,
                context = context
            )
        }
    }

    /**
     * Lays out each child with the same width, height, span and namespace, then concatenates the
     * results in child order. An empty container, or one whose children all fail, yields an empty
     * list.
     */
    private fun containerItem(
        node: ContainerContentNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        columnSpan: Int,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): List<DisplayItem> {
        return node.content.flatMap {
            displayItem(
                modifiers = modifiers,
                node = it,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                columnSpan = columnSpan,
                namespace = namespace,
            )
        }
    }

    /**
     * Delegates to imageItemEvaluation with a borrowed context. Image nodes are the only leaf
     * nodes that receive the layout modifiers.
     */
    private fun throwingImageItem(
        node: ImageNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {
        return inContextWithNamespace(namespace) { context ->
            imageItemEvaluation(
                sizeCalculator = this,
                node = node,
                namespace = namespace,
                viewportWidth = viewportWidth,
                info = info,
                modifiers = modifiers,
                context = context
            )
        }
    }

    private fun imageItem(
        node: ImageNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        modifiers: StylingLayoutModifiers,
        namespace: SplitNamespace,
    ): DisplayItem.Image? {
        // Pushes the whole node as well as its id and source, so any warning raised while sizing
        // the image includes the full node.
        log.addContext(mapOf("image.id" to (node.id ?: "(no id)"), "image.source" to node.source, "node" to node))
        return try {
            throwingImageItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                modifiers = modifiers,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing image node", error)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Delegates to textItemEvaluation with a borrowed context. Only the node, namespace and width
     * are passed on.
     */
    private fun throwingTextItem(
        node: TextNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        namespace: SplitNamespace,
    ): DisplayItem.Text? {
        return inContextWithNamespace(namespace) { context ->
            textItemEvaluation(
                sizeCalculator = this,
                node = node,
                namespace = namespace,
                viewportWidth = viewportWidth,
                context = context
            )
        }
    }

    /**
     * Logs the whole node alongside the exception when text processing fails, then returns null so
     * the parent simply omits the text.
     */
    private fun textItem(
        node: TextNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        namespace: SplitNamespace,
    ): DisplayItem.Text? {
        log.addContext(mapOf("text.id" to (node.id ?: "(no id)"), "text.source" to node.source))
        return try {
            throwingTextItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing text", error, mapOf("node" to node))
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Delegates to rectangleItemEvaluation with a borrowed context, passing only the node,
     * namespace and width.
     */
    private fun throwingRectangleItem(
        node: RectangleNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        namespace: SplitNamespace,
    ): DisplayItem.Rectangle? {
        return inContextWithNamespace(namespace) { context ->
            rectangleItemEvaluation(
                sizeCalculator = this,
                node = node,
                namespace = namespace,
                viewportWidth = viewportWidth,
                context = context
            )
        }
    }

    /**
     * Tags log output with the rectangle id, or "(no id)", and turns any exception into a warning
     * and null. The tag is popped in every case.
     */
    private fun rectangleItem(
        node: RectangleNode,
        info: ItemInfo,
        viewportWidth: Double,
        viewportHeight: Double?,
        namespace: SplitNamespace,
    ): DisplayItem.Rectangle? {
        log.addContextKey(key = "rectangle.id", value = node.id ?: "(no id)")
        return try {
            throwingRectangleItem(
                node = node,
                info = info,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                namespace = namespace
            )
        } catch (error: Exception) {
            log.warn("Error processing rectangle node")
            null
        } finally {
            log.popContext()
        }
    }

    // Borrows a pooled context for the call and puts it back into the pool afterwards.
    private fun <Result> inContextWithNamespace(namespace: EvaluationNamespace, function: (context: EvaluationContext) -> Result): Result {
        // Reuses the most recently returned context if the pool has one, pointing it at the new
        // namespace. Otherwise it creates a new one. With nested nodes, each nesting level holds
        // its own context at the same time.
        val context = evaluationContexts.removeLastOrNull().let {
            if (it != null) {
                it.namespace = namespace
                it
            } else {
                makeMutableNamespaceContext(namespace)
            }
        }
        val result = function(context)
        // Resetting to EmptyNamespace before pooling means an idle context holds no reference to
        // the caller's namespace.
        context.namespace = EmptyNamespace
        evaluationContexts.add(context)
        return result
    }

    /**
     * Formats a date with the DateFormat that formatReference names in the namespace, caching the
     * formatter for later calls. A missing reference or a value that isn't a DateFormat logs a
     * warning and returns null. That case is not cached, so each call repeats the lookup and the
     * warning.
     */
    fun formatDate(date: Date, formatReference: String, namespace: EvaluationNamespace): String? {
        // On a cache hit the namespace is not consulted at all. Formatting goes straight to the
        // cached formatter, outside the try/catch used below.
        dateFormatters[formatReference]?.let {
            return it.format(date)
        }

        val format = namespace.get(formatReference) ?:
                run {
                    log.warn("No date format found", null, mapOf("formatReference" to formatReference))
                    return null
                }

        val dateFormat: DateFormat? = format as? DateFormat
        if (dateFormat != null) {
            val locale = LocaleContextHolder.INSTANCE.localeContext.locale
            val formatter =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    android.icu.text.SimpleDateFormat(dateFormat.pattern, locale)
                } else {
                    java.text.SimpleDateFormat(dateFormat.pattern, locale)
                }
            // The formatter is cached before it is used, so it stays cached even if formatting
            // this particular date throws.
            dateFormatters[formatReference] = formatter
            return try {
                formatter.format(date)
            } catch (error: Exception) {
                log.warn("Failed to format date", error, mapOf("formatReference" to formatReference))
                null
            }
        } else {
            log.warn("Value wasn't a DateFormat", null, mapOf(
                "formatReference" to formatReference,
                "format" to format,
                "type" to (format::class.toString()),
            ))
            return null
        }
    }

    /**
     * Article text formatting supports exactly one reference, "builtin.newsDateFormat", which
     * delegates to articleDateFormatter. Any other reference logs a warning and yields null.
     */
    fun formatText(article: NewsArticle, formatReference: String): String? {
        return if (formatReference == "builtin.newsDateFormat") {
            articleDateFormatter.formatDate(article)
        } else {
            log.warn("Only supported formatter for article entries is richieNewsDateFormat")
            null
        }
    }

    /**
     * Resolves each padding through padding(), so a side can be a fixed value or an expression. In
     * the AllSides case, left maps to leading and right to trailing. With left 4 and right 8
     * (after scaling), leading is 4 and trailing is 8. The constructor takes (top, leading,
     * bottom, trailing).
     */
    @Suppress("CyclomaticComplexMethod")
    fun edgeInsets(elementPadding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets {
        return when (elementPadding) {
            is ElementPadding.Single -> {
                val p = padding(elementPadding.padding, namespace)
                EdgeInsets.uniform(p)
            }

            is ElementPadding.Directional -> {
                val h = elementPadding.horizontal
                val v = elementPadding.vertical
                val horizontal = padding(h, namespace)
                val vertical = padding(v, namespace)
                EdgeInsets.directional(horizontal = horizontal, vertical = vertical)
            }

            is ElementPadding.AllSides -> {
                val l = elementPadding.left
                val r = elementPadding.right
                val t = elementPadding.top
                val b = elementPadding.bottom
                val top = padding(t, namespace)
                val trailing = padding(r, namespace)
                val bottom = padding(b, namespace)
                val leading = padding(l, namespace)
                EdgeInsets(top, leading, bottom, trailing)
            }
        }
    }

    /**
     * A fixed value is converted by the scaler according to its unit. An expression is evaluated
     * in a fresh, unpooled context. A null result logs a warning and becomes 0.0, so a missing
     * name gives no padding rather than an error. Any other value goes through forceAsDouble.
     */
    private fun padding(padding: ParsedPadding, namespace: EvaluationNamespace): Double {
        return when (padding) {
            is ParsedPadding.Value -> scaler.scale(padding.amount, padding.unit)
            is ParsedPadding.Expression -> {
                val parsed = evaluate(padding.expr, makeEvaluationContext(namespace))
                if (parsed == null) {
                    log.warn("Nil value for padding expression, returning 0", null, mapOf("expression" to padding.expr))
                    0.0
                } else {
                    forceAsDouble(parsed)
                }
            }
        }
    }

    /**
     * Evaluates a required expression in a fresh context and delegates to the top-level
     * requireEvaluate overload. On failure it logs the node, property name and expression, then
     * rethrows the same exception. The caller still sees the failure, but the log records which
     * field caused it.
     */
    fun <Node : Any> requireEvaluate(
        expression: ExpressionTreeNode,
        node: Node,
        property: String,
        namespace: EvaluationNamespace
    ): Any {
        return try {
            requireEvaluate(expression, makeEvaluationContext(namespace))
        } catch (exception: Exception) {
            log.warn(
                "Evaluation error",
                exception,
                mapOf("node" to node, "field" to property, "expression" to expression)
            )
            throw exception
        }
    }

    /**
     * A null expression returns null without evaluating or logging. A non-null expression may
     * still evaluate to null. Evaluation errors are logged with the node and field, then rethrown.
     */
    fun <Node : Any> optionalEvaluate(
        expression: ExpressionTreeNode?,
        node: Node,
        property: String,
        namespace: EvaluationNamespace
    ): Any? {
        if (expression == null) { return null }
        return try {
            evaluate(expression, makeEvaluationContext(namespace))
        } catch (exception: Exception) {
            log.warn(
                "Evaluation error",
                exception,
                mapOf("node" to node, "field" to property, "expression" to expression)
            )
            throw exception
        }
    }

    /**
     * Each call builds a new DefaultContext. These contexts are not pooled, unlike the
     * MutableNamespaceContext instances used by inContextWithNamespace.
     */
    private fun makeEvaluationContext(namespace: EvaluationNamespace): EvaluationContext {
        return DefaultContext(assetAccess, fonts, scaler, namespace, typefaceMetrics)
    }

    private fun makeMutableNamespaceContext(namespace: EvaluationNamespace): MutableNamespaceContext {
        return MutableNamespaceContext(assetAccess, fonts, scaler, namespace, typefaceMetrics)
    }

    /**
     * Evaluates the layout's columnSpan expression and rounds it with roundToInt, which rounds
     * halves up: 2.5 becomes 3 and 1.4 becomes 1. A null result, a value asDouble can't convert,
     * or any exception logs a warning and returns null. roundToInt throws on NaN, and that
     * exception is caught here. The expression log key is popped on every path.
     */
    private fun layoutColumnSpan(
        layout: ItemLayout,
        namespace: EvaluationNamespace,
    ): Int? {
        log.addContextKey(key = "expression", value = layout.content.columnSpan)

        return try {
            val context = makeEvaluationContext(namespace)
            // This return exits layoutColumnSpan with null, and the finally block still runs.
            val value = evaluate(layout.content.columnSpan, context) ?: run {
                log.warn("Null value for columnSpan")
                return null
            }
            val asDouble = asDouble(value) ?: run {
                log.warn("Could not cast column span value to double", null, mapOf("value" to value))
                return null
            }
            asDouble.roundToInt()
        } catch (error: Exception) {
            log.warn("Error evaluating columnSpan", error)
            null
        } finally {
            log.popContext()
        }
    }

    companion object {
        /**
         * Assembles a calculator from its inputs. Fonts are built first because the layout
         * selector's context and the standard names both need them.
         */
        fun make(
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            clock: Clock,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
        ): SizeCalculator {
            val fonts = Fonts(layoutSpec.fonts)

            // The selector's evaluation is built on a context with an empty namespace, and its
            // result is handed to LayoutSelector as makeContext.
            val layoutSelector = layoutSelectorEvaluation(
                context = DefaultContext(
                    assetAccess = assetAccess,
                    fonts = fonts,
                    scaler = scaler,
                    namespace = EmptyNamespace,
                    typefaceMetrics = typefaceMetrics
                )
            ).let {
                LayoutSelector(
                    layoutSpec = layoutSpec,
                    log = log,
                    makeContext = it,
                    screenLayouter = screenLayouter
                )
            }

            // The standard names become the constants layer that every item namespace falls back
            // to.
            val namespace = MapNamespace(
                makeStandardNames(
                    assetAccess, fonts, log, layoutSpec, scaler, screenLayouter, typefaceMetrics,
                )
            )

            // The rounder comes from the screen layouter, so rounding follows that layouter's
            // rules.
            return SizeCalculator(
                articleDateFormatter = articleDateFormatter,
                clock = clock,
                rounder = screenLayouter.makeRounder(),
                assetAccess = assetAccess,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                scaler = scaler,
                screenLayouter = screenLayouter,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                constantNamespace = namespace
            )
        }
    }
}
