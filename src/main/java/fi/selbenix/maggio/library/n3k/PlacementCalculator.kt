/*
 * Lays out sized list entries into rows of positioned items by evaluating layout expressions over
 * each entry's display item tree. The public position walks the entries with a running cursor and
 * the bottom edges of the current row. For each entry it builds a SplitNamespace from the shared
 * standard names and a per-entry map holding self and the display items that have ids. Containers
 * stack their children downwards, then squeeze or spread them to fit a fixed height. Leaves
 * resolve x and y from expressions, falling back to the cursor when an expression fails.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlin.math.max

/**
 * Records every Styling, Rectangle, Text and Image that has an id into map under that id, walking
 * Styling children depth first. Spacers and items without an id add nothing. A parent is recorded
 * before its children, so with duplicate ids the item visited later replaces the earlier one, e.g.
 * a child sharing its parent's id wins.
 */
fun addDisplayItems(item: DisplayItem, map: MutableMap<String, Any?>) {
    when (item) {
        is DisplayItem.Styling -> {
            item.id?.also { map[it] = item }
            for (child in item.children) {
                addDisplayItems(child, map)
            }
        }

        is DisplayItem.Rectangle -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Text -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Image -> {
            item.id?.also { map[it] = item }
        }

        is DisplayItem.Spacer -> {
            // No-op
        }
    }
}

/**
 * Writes the item's size, default origin and the translation values derived from the parent
 * reference point into self, so expressions evaluated in namespace can read them. Nothing is
 * written when self is missing or not a MutableMapNamespace.
 */
fun <NS : EvaluationNamespaceWritable> addToSelf(namespace: NS, size: Size, origin: LayoutPoint, parentInArticle: LayoutPoint) = modifySelf(namespace) { selfns ->
    selfns["height"] = size.height
    selfns["width"] = size.width
    selfns["defaultX"] = origin.x
    selfns["defaultY"] = origin.y
    selfns["translateX"] = parentInArticle.makeTranslateX()
    selfns["translateY"] = parentInArticle.makeTranslateY()
}

/**
 * Hands the backing map of the self entry to f so it is changed in place; everyone holding that
 * same MutableMapNamespace sees the change. If self is absent or of another type, f is never
 * called.
 */
fun <NS : EvaluationNamespaceWritable> modifySelf(namespace: NS, f: (MutableMap<String, Any?>) -> Unit) {
    (namespace.get(name = "self") as? MutableMapNamespace)?.values?.let { f(it) }
}

/**
 * Searches the positioned tree depth first, testing each child before its descendants. Returns the
 * first squeezable item whose nodeId equals id, or null when none matches.
 */
fun squeezableItem(id: String, children: List<PositionedItem>): PositionedItem? {
    for (child in children) {
        if (child.isSqueezable && child.nodeId == id) {
            return child
        }

        val result = squeezableItem(id, child.children)
        if (result != null) return result
    }

    return null
}

/**
 * makeContext turns a namespace into the context expressions are evaluated in. rounder is applied
 * to each coordinate the layout helpers compute from an expression.
 */
class PlacementCalculator(
    val assetAccess: AssetAccess,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val typefaceMetrics: TypefaceMetrics,
) {

    /**
     * Evaluates a required coordinate expression. Any exception thrown while evaluating or
     * converting to Double is logged as an error together with the expression and the item, and
     * null is returned so the caller falls back to a default coordinate.
     */
    private fun calculatePosition(
        expressionTreeNode: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace
    ): Double? {
        return try {
            expressionTreeNode.requireEvaluate(
                context = makeContext(namespace)
            ).asDouble()
        } catch (ex: Exception) {
            log.error(
                message = "Failed to calculate position value from expression",
                e = ex,
                map = mapOf(
                    "expression" to expressionTreeNode,
                    "item" to item
                )
            )
            null
        }
    }

    /**
     * Like calculatePosition but for expressions that may yield nothing: a null result gives null
     * without logging, and exceptions reach only the debug log.
     */
    private fun optionalCalculatePosition(
        expressionTreeNode: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace
    ): Double? {
        return try {
            expressionTreeNode.evaluate(
                context = makeContext(namespace)
            )?.asDouble()
        } catch (ex: Exception) {
            log.debug(
                message = "Failed to calculate optional position value from expression",
                e = ex,
                map = mapOf(
                    "expression" to expressionTreeNode,
                    "item" to item
                )
            )
            null
        }
    }

    /**
     * Lays out all entries in order and returns them grouped into rows; each entry marked
     * startsNewRow opens a new inner list.
     */
    fun position(items: List<ColumnPositionedItem>): List<List<ListPositionedItem>> {
        val resultRows = mutableListOf<MutableList<ListPositionedItem>>()

        // Cursor for the top-left of the next entry. y moves only when a row starts, and x is set
        // again for every entry.
        val currentPosition = screenLayouter.origin.toMutablePoint()

        // Bottom edges (frame maxY) of the entries placed in the current row; the largest becomes
        // the y of the next row.
        val currentRow = mutableListOf<Double>()
        val fonts = Fonts.make(layoutSpec)

        // Built once and shared as the constant half of every entry's namespace.
        val names = makeStandardNames(
            assetAccess = assetAccess,
            fonts = fonts,
            log = log,
            layoutSpec = layoutSpec,
            scaler = scaler,
            screenLayouter = screenLayouter,
            typefaceMetrics = typefaceMetrics
        )

        // One snapshot per processed entry of its id-to-item map, exposed to later entries as
        // previous in self so an entry can refer to the ones before it.
        val previousDisplayItems = mutableListOf<Map<String, Any?>>()

        for (item in items) {
            // Each entry kind yields a log context and an initial map holding a self namespace.
            // self always carries root and previous. Articles and titles also add their own info
            // and assetPackImages, a callable that loads an image by path through assetAccess.
            val (
                logContext: Map<String, Any?>,
                displayItemInitialContext: Map<String, Any>
            ) = when (val item = item.item) {
                is SizedItem.Article -> {
                    mapOf(
                        "title" to (item.item.articleInfo.article.title ?: "(no title)"),
                        "guid" to item.item.articleId
                    ) to mapOf(
                        "self" to MutableMapNamespace(
                            values = mutableMapOf(
                                "root" to screenLayouter,
                                "article" to EvaluationNamespaceArticleWrapper(
                                    article = item.item.articleInfo.article
                                ),
                                "articleInfo" to item.item.articleInfo,
                                "assetPackImages" to EvaluationNamespaceCallableWrapper { path: String ->
                                    assetAccess.image(name = path)
                                },
                                "previous" to EvaluationNamespaceCollectionWrapper(previousDisplayItems)
                            )
                        )
                    )
                }
                is SizedItem.Title -> {
                    mapOf(
                        "title" to item.item.titleInfo.title,
                        "type" to item.item.titleInfo.type.toString()
                    ) to mapOf(
                        "self" to MutableMapNamespace(
                            values = mutableMapOf(
                                "root" to screenLayouter,
                                "titleInfo" to item.item.titleInfo,
                                "assetPackImages" to EvaluationNamespaceCallableWrapper { path: String ->
                                    assetAccess.image(name = path)
                                },
                                "previous" to previousDisplayItems
                            )
                        )
                    )
                }
                is SizedItem.BannerAd -> {
                    emptyMap<String, Any>() to mapOf(
                        "self" to MutableMapNamespace(
                            values = mutableMapOf(
                                "root" to screenLayouter,
                                "previous" to previousDisplayItems
                            )
                        )
                    )
                }
            }

            // Pushed for this entry only; the finally block pops it again, also when the entry is
            // skipped with continue or positioning throws.
            log.addContext(map = logContext)

            // Per-entry values: self plus the entry's display items with ids, which
            // addDisplayItems adds next.
            val usableDisplayItemMutableContext: MutableMap<String, Any?> = displayItemInitialContext.toMutableMap()

            addDisplayItems(
                item = item.displayItem,
                map = usableDisplayItemMutableContext
            )

            // Expressions see both the shared standard names and this entry's own map.
            val positionNamespace = SplitNamespace(
                constants = MapNamespace(names),
                localValues = usableDisplayItemMutableContext
            )

            try {
                // A new row starts at the lowest bottom edge of the previous row, e.g. bottoms of
                // 120 and 150 give a row y of 150. Before the first row the list is empty, and the
                // screen origin y is used.
                if (item.startsNewRow) {
                    currentPosition.y = currentRow.maxOrNull() ?: screenLayouter.origin.y
                    currentRow.clear()
                }

                // Carousel entries sit side by side: the first of a group starts at column 0, and
                // each following one starts where the last placed item ends.
                if (item.isInsideCarousel) {
                    if (item.isFirstInGroup) {
                        currentPosition.x = screenLayouter.originX(column = 0)
                    } else {
                        val previousArticle = resultRows.lastOrNull()?.lastOrNull()
                        // Without an earlier item the entry cannot be placed. It is logged and
                        // throws an AssertionError when hard assertions are enabled; otherwise it
                        // is skipped, though finally still records it in previousDisplayItems.
                        if (previousArticle == null) {
                            log.error(
                                "isFirstInGroup was false but no previous positioned article found"
                            )
                            if (RAssert.hardAssertionsEnabled) {
                                throw AssertionError("Assertion failure!")
                            }

                            Log.error {
                                "Failed to properly position item on screen - item series was marked incorrectly"
                            }
                            DebugUtils.printStackTrace(2)

                            continue
                        } else {
                            // The right edge of the previous entry's root frame.
                            currentPosition.x = previousArticle.positionedItem.frame.maxX
                        }
                    }
                } else {
                    // Entries outside a carousel start at the x origin of their own column.
                    currentPosition.x = screenLayouter.originX(column = item.column)
                }

                // The root display item is placed at the cursor with a zero center and no squeeze
                // caps; the same cursor object serves as both point and parent reference point.
                val positioned = position(
                    item = item.displayItem,
                    point = currentPosition,
                    center = LayoutPoint.zero,
                    parentReferencePoint = currentPosition,
                    isRoot = true,
                    squeezeCap = emptyMap(),
                    namespace = positionNamespace
                )

                // Wraps the positioned tree into the list item kind matching the entry.
                when (val sizedItem = item.item) {
                    is SizedItem.Article -> {
                        PositionedArticle(
                            articleItem = sizedItem.item,
                            positionedItem = positioned,
                            startsNewRow = item.startsNewRow
                        ).let(ListPositionedItem::Article)
                    }
                    is SizedItem.Title -> {
                        PositionedSectionTitle(
                            title = sizedItem.item,
                            positionedItem = positioned
                        ).let(ListPositionedItem::SectionTitle)
                    }
                    is SizedItem.BannerAd -> {
                        PositionedBannerAd(
                            bannerAdItem = sizedItem.item,
                            positionedItem = positioned
                        ).let(ListPositionedItem::BannerAd)
                    }
                }.let { itemToPlace ->
                    if (item.startsNewRow) {
                        mutableListOf(itemToPlace).let(resultRows::add)
                    } else {
                        // Other entries join the last row. Before any row exists, lastOrNull() is
                        // null and the entry is not stored in resultRows.
                        resultRows.lastOrNull()?.add(itemToPlace)
                    }
                }

                // Feeds the next row's y.
                currentRow.add(positioned.frame.maxY)
            } finally {
                // Runs for every entry, even skipped or failing ones, and stores a shallow copy of
                // the entry's map.
                previousDisplayItems.add(usableDisplayItemMutableContext.toMutableMap())
                log.popContext()
            }
        }

        return resultRows
    }

    /**
     * Dispatches on the display item kind. Leaves receive center as their parent reference point,
     * while parentReferencePoint and the squeeze caps only travel on through containers. A Spacer
     * gets a zero frame but stays in its parent's children, so positionStyling can find it when
     * spreading spare height.
     */
    private fun position(
        item: DisplayItem,
        point: LayoutPoint,
        center: LayoutPoint,
        parentReferencePoint: LayoutPoint,
        isRoot: Boolean,
        squeezeCap: Map<String, Double>,
        namespace: SplitNamespace
    ): PositionedItem {
        return when (item) {
            is DisplayItem.Image -> positionImage(
                image = item,
                point = point,
                parentReferencePoint = center,
                namespace = namespace
            )
            is DisplayItem.Rectangle -> positionRect(
                rectangle = item,
                point = point,
                parentReferencePoint = center,
                namespace = namespace
            )
            is DisplayItem.Text -> positionText(
                text = item,
                point = point,
                parentReferencePoint = center,
                namespace = namespace
            )
            is DisplayItem.Styling -> positionStyling(
                styling = item,
                point = point,
                center = center,
                parentReferencePoint = parentReferencePoint,
                isRoot = isRoot,
                squeezeCap = squeezeCap,
                namespace = namespace
            )
            DisplayItem.Spacer -> PositionedItem(
                frame = LayoutRect.zero,
                parentInArticle = LayoutPoint.zero,
                displayItem = item,
                children = emptyList()
            )
        }
    }

    /**
     * Lays out a container: evaluates its bindings, fills self, stacks the children from the
     * padded top-left downwards, and sizes itself from them unless width or height is fixed. It
     * then fits the children to a fixed height by squeezing or spreading. squeezeCap maps
     * squeezable node ids to a maximum height and gains one key per re-layout.
     */
    private fun positionStyling(
        styling: DisplayItem.Styling,
        point: LayoutPoint,
        center: LayoutPoint,
        parentReferencePoint: LayoutPoint,
        isRoot: Boolean,
        squeezeCap: Map<String, Double>,
        namespace: SplitNamespace
    ): PositionedItem {
        // Bindings are prepared with a context built on a copy of the namespace; bindings.run
        // below receives the namespace itself.
        val bindings = Bindings.tryWithSpecBindings(
            specBindings = styling.bindings,
            log = log,
            evaluationContext = makeContext(namespace.copy())
        )

        // Fills self before any expression runs. A width taken from the children is stored only
        // after layout.
        modifySelf(
            namespace = namespace
        ) { selfns ->
            styling.width?.let { value: Double ->
                selfns["width"] = value
            }

            styling.height?.let { value: Double ->
                selfns["height"] = value
            }

            selfns["origin"] = point

            selfns["defaultX"] = point.x
            selfns["defaultY"] = point.y

            selfns["translateX"] = center.makeTranslateX()
            selfns["translateY"] = center.makeTranslateY()
        }

        // The block's result, possibly from a re-layout with tighter caps, becomes this
        // container's positioned item. Its x and y are relative to the parent, while
        // parentInArticle holds center, the summed x and y of all enclosing containers (zero at
        // the root).
        val filledInSquishCap = bindings.run(
            namespace = namespace,
            block = { namespace: SplitNamespace ->
                fun calculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
                    /**
                     * Required coordinates: failures are logged as errors and give null, and
                     * results are rounded.
                     */
                    return this@PlacementCalculator.calculatePosition(
                        expressionTreeNode = expressionTreeNode,
                        item = styling,
                        namespace = namespace
                    )?.let(rounder)
                }

                fun optionalCalculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
                    // Optional coordinate, used for maxY; failures only reach the debug log.
                    return this@PlacementCalculator.optionalCalculatePosition(
                        expressionTreeNode = expressionTreeNode,
                        item = styling,
                        namespace = namespace
                    )?.let(rounder)
                }

                // Children are stacked top to bottom, starting inside the padding
                val translation = MutableLayoutPoint(
                    x = styling.padding.left.toDouble(),
                    y = styling.padding.top.toDouble()
                )

                val calculatedPositionX = styling.x?.let(::calculatePosition) ?: point.x
                var calculatedPositionY = styling.y?.let(::calculatePosition) ?: point.y

                namespace["self"]
                    ?.let { it as? EvaluationNamespaceWritable }
                    ?.copy()
                    ?.let { it: EvaluationNamespaceWritable ->
                        namespace["parent"]?.let { value ->
                            it["parent"] = value
                        }

                        namespace["parent"] = it
                    } ?: run {
                    // Reached only when self is absent, not writable, or its copy is null.
                    // Otherwise the lines above have stored a copy of self as parent, with any
                    // earlier parent kept under the copy's own parent key, so children see a chain
                    // of ancestor selves.
                    throw IllegalArgumentException("Failed requirement.")
                }

                val positionedChildren: MutableList<PositionedItem> = styling.run {
                    // Each child starts at translation, at the left padding and below the lowest
                    // child so far. The same MutableLayoutPoint object is handed to every child
                    // and moved down after each one.
                    children.mapTo(mutableListOf()) { item: DisplayItem ->
                        val mapHeight = item.nodeId?.let(squeezeCap::get)
                        val nodeSize = item.nodeSize

                        val itemToUse = when {
                            // A cap applies only when it is below the child's natural height, e.g.
                            // natural height 50 with cap 20 gives an item limited to 20, while a
                            // cap of 60 leaves it unchanged.
                            mapHeight != null && nodeSize != null && mapHeight < nodeSize.height -> {
                                item.limitHeight(
                                    maxHeight = mapHeight
                                )
                            }
                            else -> item
                        }

                        // center grows by this container's calculated x and y, so descendants know
                        // their offset in the article. The caps are passed down, so a squeezable
                        // item nested deeper is limited where it is a direct child. translation.y
                        // never decreases: with top padding 8 and a first child 20 high at y 8,
                        // the next child starts at 28.
                        position(
                            item = itemToUse,
                            point = translation,
                            center = center.moving(
                                dx = calculatedPositionX,
                                dy = calculatedPositionY
                            ),
                            parentReferencePoint = parentReferencePoint,
                            isRoot = false,
                            squeezeCap = squeezeCap,
                            namespace = namespace
                        ).also { item ->
                            translation.y = max(translation.y, item.frame.maxY)
                        }
                    }
                }

                val heightOfChildren = styling.padding.bottom.toDouble() + positionedChildren
                    .fold(
                        initial = 0.0,
                        operation = { partialSum: Double, item: PositionedItem ->
                            maxOf(
                                a = partialSum,
                                b = item.frame.maxY
                            )
                        }
                    )

                val widthOfChildren = styling.padding.right.toDouble() + positionedChildren.fold(
                    initial = 0.0,
                    operation = { partialSum: Double, item: PositionedItem ->
                        maxOf(
                            a = partialSum,
                            b = item.frame.maxX
                        )
                    }
                )

                if (styling.width == null) {
                    // The auto width is the rightmost child edge plus right padding, e.g. 200 and
                    // 10 give 210. With no children it is the padding alone.
                    modifySelf(namespace = namespace) {
                        it["width"] = widthOfChildren
                    }
                }

                val calculatedHeight = styling.height

                if (styling.maxY != null) {
                    // maxY pins the bottom edge: y becomes maxY minus the fixed height or, without
                    // one, the children's height, e.g. maxY 300 and height 68 give y 232. A null
                    // or failed evaluation keeps the earlier y.
                    run calculateMaxY@{
                        val calculatedMaxY = optionalCalculatePosition(
                            expressionTreeNode = styling.maxY
                        ) ?: return@calculateMaxY

                        calculatedPositionY = calculatedMaxY -
                            (calculatedHeight ?: heightOfChildren)
                    }
                }

                if (calculatedHeight != null) {
                    // The children's height is the lowest child bottom plus bottom padding; top
                    // padding is already inside the children's frames.
                    if (heightOfChildren > calculatedHeight) {
                        // Shrink the first squeezable child that has no cap yet and lay out again
                        val potentialItemsMatchingSqueezeOrder = styling
                            .squeezeOrder
                            .map { key: String ->
                                squeezableItem(key, positionedChildren)?.let { item: PositionedItem ->
                                    Pair(first = key, second = item)
                                }
                            }

                        // Each squeezeOrder key resolves to the first squeezable positioned
                        // descendant with that node id; keys without a match drop out here.
                        val targetItems = potentialItemsMatchingSqueezeOrder
                            .filterNotNull()

                        // Keys capped in an earlier round are skipped, so each round caps one new
                        // key and the recursion ends after at most as many rounds as squeezeOrder
                        // has distinct keys.
                        val itemsThatAreNotAlreadyLockedOf = targetItems.filter {
                            squeezeCap[it.first] == null
                        }

                        val itemToSqueeze = itemsThatAreNotAlreadyLockedOf.firstOrNull()

                        // With nothing left to squeeze, or no natural size for the chosen item,
                        // the layout is kept: the frame takes the fixed height and the children
                        // overflow it.
                        if (itemToSqueeze != null) {
                            val nodeSize = itemToSqueeze.second.displayItem.nodeSize

                            if (nodeSize != null) {
                                // The cap is the natural height minus the overflow, not below 0.
                                // With fixed height 100, children 130 and an item 50 high, the
                                // overflow is 30 and the cap 20; an item only 20 high would get 0.
                                val toReduce = heightOfChildren - calculatedHeight

                                val reduction = nodeSize.height - toReduce

                                val maxHeightCap = maxOf(
                                    a = 0.0,
                                    b = reduction
                                )

                                // The caps are copied, leaving the map held by the caller
                                // unchanged.
                                val editedMap = squeezeCap.toMutableMap()
                                editedMap[itemToSqueeze.first] = maxHeightCap

                                // The whole container is laid out again with the new caps, and
                                // return@run ends the bindings block early with that result.
                                return@run positionStyling(
                                    styling = styling,
                                    point = point,
                                    center = center,
                                    parentReferencePoint = parentReferencePoint,
                                    isRoot = false,
                                    squeezeCap = editedMap,
                                    namespace = namespace
                                )
                            }
                        }
                    } else if (calculatedHeight > heightOfChildren) {
                        // Spread the spare height evenly over the spacers by pushing the following items down
                        val heightLeft = calculatedHeight - heightOfChildren

                        // Spare height is shared equally by the Spacer children, each moving every
                        // child after it down by one share.
                        val spacerIndices = positionedChildren.withIndex().filter {
                            it.value.displayItem is DisplayItem.Spacer
                        }.map(IndexedValue<PositionedItem>::index)

                        if (spacerIndices.isNotEmpty()) {
                            // With 30 spare and spacers at indices 1 and 3, each share is 15:
                            // child 2 moves 15, and children 4 onward move 30. Without spacers
                            // nothing moves, and the frame still takes the fixed height.
                            val heightToDistributeAcrossSpacers = heightLeft / spacerIndices.size

                            for (spacerIndex in spacerIndices) {
                                // Empty when the spacer is the last child.
                                for (followingItemIndex in (spacerIndex + 1) .. positionedChildren.lastIndex) {
                                    val item = positionedChildren[followingItemIndex]

                                    // Only the child's own frame is replaced; its children are
                                    // reused unchanged, and the y is rounded after each shift.
                                    positionedChildren[followingItemIndex] = PositionedItem(
                                        frame = LayoutRect(
                                            x = item.frame.x,
                                            y = (item.frame.y + heightToDistributeAcrossSpacers)
                                                .let(rounder),
                                            width = item.frame.width,
                                            height = item.frame.height
                                        ),
                                        parentInArticle = item.parentInArticle,
                                        displayItem = item.displayItem,
                                        children = item.children
                                    )
                                }
                            }
                        }
                    }
                }

                PositionedItem(
                    frame = LayoutRect(
                        x = calculatedPositionX,
                        y = calculatedPositionY,
                        width = styling.width ?: widthOfChildren,
                        height = calculatedHeight ?: heightOfChildren
                    ),
                    parentInArticle = center,
                    displayItem = styling,
                    children = positionedChildren
                )
            }
        )

        // Publishes the result under the container's id in the caller's namespace, after its
        // children, so expressions evaluated afterwards can refer to it.
        styling.id?.let { name ->
            namespace[name] = filledInSquishCap
        }

        return filledInSquishCap
    }

    /**
     * Places a text leaf. Its frame is the text size grown by its padding, x comes from a required
     * expression, and y comes from the first of firstBaseline, midY and y that yields a value,
     * else the default point.
     */
    private fun positionText(
        text: DisplayItem.Text,
        point: LayoutPoint,
        parentReferencePoint: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        // Expressions for this text use a copy of the namespace whose self holds this text's size,
        // origin and translation.
        val localNamespace = namespace.copy()

        // Padding enlarges the frame, but midY below still uses the unpadded text height.
        val contentSize = text.size.grownBy(edgeInsets = text.padding)

        addToSelf(
            namespace = localNamespace,
            size = contentSize,
            origin = point,
            parentInArticle = parentReferencePoint
        )

        fun calculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
            return this@PlacementCalculator.calculatePosition(
                expressionTreeNode = expressionTreeNode,
                item = text,
                namespace = localNamespace
            )?.let(rounder)
        }

        fun optionalCalculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
            return this@PlacementCalculator.optionalCalculatePosition(
                expressionTreeNode = expressionTreeNode,
                item = text,
                namespace = localNamespace
            )?.let(rounder)
        }

        val calculatedX = text.x?.let(::calculatePosition) ?: point.x
        // Calculated Y is the origin at y
        val calculatedY = text.y?.let(::optionalCalculatePosition)
        // Calculated baseline is already at the origin position
        val calculatedBaseline = text.firstBaseline?.let(::optionalCalculatePosition)?.let { baseline: Double ->
            baseline - rounder(text.textFirstBaseline)
        }
        // Mid Y is turned into the top edge by subtracting half of the height
        val calculatedMidY = text.midY?.let(::optionalCalculatePosition)?.let { midY: Double ->
            midY - text.size.height/2
        }

        // With a firstBaseline of 100 and a text baseline that rounds to 15, the top is 85. With a
        // midY of 50 on a text 20 high, the top is 40.
        val calculatedYToUse = calculatedBaseline ?: calculatedMidY ?: calculatedY ?: point.y

        // Published under the text's id in the caller's namespace, not in the local copy.
        return PositionedItem(
            frame = LayoutRect.make(
                x = calculatedX,
                y = calculatedYToUse,
                size = contentSize
            ),
            parentInArticle = parentReferencePoint,
            displayItem = text,
            children = emptyList()
        ).also { positionedItem: PositionedItem ->
            text.id?.let { name ->
                namespace[name] = positionedItem
            }
        }
    }

    /**
     * Places an image leaf at its own size. All its expressions are required, so a failing y or
     * midY is logged as an error. midY wins over y, and y falls back to the default point.
     */
    private fun positionImage(
        image: DisplayItem.Image,
        point: LayoutPoint,
        parentReferencePoint: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        val localNamespace = namespace.copy()
        addToSelf(
            namespace = localNamespace,
            size = image.size,
            origin = point,
            parentInArticle = parentReferencePoint
        )

        fun calculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
            return this@PlacementCalculator.calculatePosition(
                expressionTreeNode = expressionTreeNode,
                item = image,
                namespace = localNamespace
            )?.let(rounder)
        }

        val calculatedX = image.x?.let(::calculatePosition) ?: point.x
        val calculatedY = image.y?.let(::calculatePosition) ?: point.y
        // With midY 80 on an image 40 high, the top is 60.
        val calculatedMidY = image.midY?.let(::calculatePosition)?.let { midY: Double ->
            midY - image.size.height / 2
        }

        val calculatedYToUse = calculatedMidY ?: calculatedY

        return PositionedItem(
            frame = LayoutRect.make(
                x = calculatedX,
                y = calculatedYToUse,
                size = image.size
            ),
            parentInArticle = parentReferencePoint,
            displayItem = image,
            children = emptyList()
        ).also { positionedItem: PositionedItem ->
            image.id?.let { name ->
                namespace[name] = positionedItem
            }
        }
    }

    /**
     * Places a rectangle leaf at its own size, taking y from midY, then y, then the default point.
     */
    private fun positionRect(
        rectangle: DisplayItem.Rectangle,
        point: LayoutPoint,
        parentReferencePoint: LayoutPoint,
        namespace: SplitNamespace
    ): PositionedItem {
        val localNamespace = namespace.copy()

        addToSelf(
            namespace = localNamespace,
            size = rectangle.size,
            origin = point,
            parentInArticle = parentReferencePoint
        )

        fun calculatePosition(expressionTreeNode: ExpressionTreeNode): Double? {
            return this@PlacementCalculator.calculatePosition(
                expressionTreeNode = expressionTreeNode,
                item = rectangle,
                namespace = localNamespace
            )?.let(rounder)
        }

        // A missing x expression leaves null here and the frame falls back to point.x below, the
        // same result as a failed evaluation.
        val calculatedX = rectangle.x?.let {
            calculatePosition(it) ?: point.x
        }
        val calculatedY = rectangle.y?.let {
            calculatePosition(it) ?: point.y
        }
        // A failed midY gives null, so y or the default point is used instead.
        val calculatedMidY = rectangle.midY?.let {
            calculatePosition(it)?.let { midY: Double ->
                midY - rectangle.size.height / 2
            }
        }

        val calculatedYToUse = calculatedMidY ?: calculatedY ?: point.y

        return PositionedItem(
            frame = LayoutRect.make(
                x = calculatedX ?: point.x,
                y = calculatedYToUse,
                size = rectangle.size
            ),
            parentInArticle = parentReferencePoint,
            displayItem = rectangle,
            children = emptyList()
        ).also { positionedItem: PositionedItem ->
            rectangle.id?.let { name ->
                namespace[name] = positionedItem
            }
        }
    }
}
