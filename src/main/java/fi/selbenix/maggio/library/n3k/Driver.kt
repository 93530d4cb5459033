/*
 * Turns an array of news items into rows of positioned items. Items are split into groups of
 * consecutive articles that share a list group and a collection, and the groups may be reordered.
 * They are then wrapped in ItemInfo records with group and feed indices, and interleaved with
 * title entries. Driver.process runs sizing, column positioning and placement over these records.
 * When the layout spec asks for it, process derives modifiers that omit placeholder images or
 * force carousel heights, then reruns the whole pipeline with those modifiers added;
 * containsOmitPlaceholder and containsForceHeight gate each kind.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Pulls together and drives all of the stages of layout processing.
 */
class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sizeCalculator: SizeCalculator,
) {
    /**
     * Public entry point: converts the items to ItemInfo records using the screen layouter's
     * column count and reordering rule, then runs the layout with no modifiers.
     */
    fun process(
        items: Array<NewsItem>,
        layoutSpec: LayoutSpecification,
    ): List<List<ListPositionedItem>> {
        return process(itemInfos(items, screenLayouter), layoutSpec)
    }

    private fun process(
        items: List<ItemInfo>,
        spec: LayoutSpecification,
        modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty,
    ): List<List<ListPositionedItem>> {
        // Each pass recomputes sizes from the same unchanged items, so modifiers only take effect
        // through sizeCalculator, and a rerun discards the earlier pass's results.
        val displaySizes = sizeCalculator.displayItems(itemInfos = items, layoutModifiers = modifiers)
        val columns = columnCalc.position(items = displaySizes)
        // Placeholder removal is checked before placement, on column-positioned rows. If some row
        // matches, its articles get OmitPlaceholder modifiers and the pipeline starts over.
        spec.layoutModifiers.removeAdjacentPlaceholderImages?.let {
            if (!modifiers.containsOmitPlaceholder) {
                val newModifiers =
                    makeOmitAdjacentModifiers(removal = it, items = columns)
                if (newModifiers.isNotEmpty()) {
                    return process(
                        items,
                        spec,
                        modifiers.adding(newModifiers),
                    )
                }
            }
        }
        val withScrollSnaps = placementCalculator.position(items = columns)
        // Height forcing runs after placement because it needs the final frame heights. A rerun
        // happens only when some carousel row has cards of differing heights.
        return if (
            spec.layoutModifiers.forceUniformHeightInCarousel && !modifiers.containsForceHeight
        ) {
            val newModifiers = makeForceHeightModifiers(rows = withScrollSnaps)
            if (newModifiers.isNotEmpty()) {
                process(
                    items,
                    spec,
                    modifiers.adding(newModifiers),
                )
            } else {
                withScrollSnaps
            }
        } else {
            withScrollSnaps
        }
    }
}

/**
 * Walks the items once and starts a new group whenever an item can't extend the group of the item
 * before it, so order is kept and every group is non-empty. For example, A1 A2 Ad A3 with A1 and
 * A2 matching gives [A1, A2], [Ad], [A3]. Two adjacent ads still land in separate groups.
 */
internal fun splitGroups(items: Array<NewsItem>): List<List<NewsItem>> {
    val output: MutableList<List<NewsItem>> = mutableListOf()
    var currentGroup: MutableList<NewsItem> = mutableListOf()
    var previousItem: NewsItem? = null

    for (item in items) {
        if (previousItem != null && shouldExtendGroup(previousItem, item)) {
            currentGroup.add(item)
        } else {
            currentGroup = mutableListOf<NewsItem>(item)
            output.add(currentGroup)
        }

        previousItem = item
    }

    return output
}

internal fun modifiedItemGroups(
    itemGroups: List<List<NewsItem>>,
    layouter: ScreenLayouter,
): List<List<NewsItem>> {
    // If reading the reordering rule from the layouter throws, the rule falls back to null and the
    // groups are left as they are.
    val rule = safeSmallGroupItemReordering(layouter)
    return when (rule) {
        null -> itemGroups
        LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS ->
            reorderArticlesIntoTwoColumns(itemGroups)
    }
}

/**
 * Only reorders article groups whose first article is a small group item and that hold at least
 * four entries. The first half then fills the left column and the rest fills the right when read
 * row by row. For example, five articles give midpoint 3, left [1, 2, 3] and right [4, 5, null],
 * so the result is [1, 4, 2, 5, 3].
 */
internal fun reorderArticlesIntoTwoColumns(itemGroups: List<List<NewsItem>>): List<List<NewsItem>> {
    return itemGroups.map { unreordered ->
        when (unreordered.firstOrNull()) {
            null, is NewsBannerAd -> unreordered
            is NewsArticle -> {
                val articles = unreordered.map { it as NewsArticle }
                val count = unreordered.count()

                if (articles.first().listLayoutStyleType != NewsListCellLayoutStyle.SMALL_GROUP_ITEM ||
                    count < 4
                ) {
                    return@map unreordered
                }

                val hasOddItemCount = count % 2 == 1
                val midpoint = ceil(count.toDouble() / 2.0).toInt()
                val leftColumn = articles.take(midpoint)
                val rightColumn =
                    articles.drop(midpoint)
                        .toMutableList<NewsArticle?>().apply {
                            // Padding the right column with null stops zip from dropping the last
                            // left item when the count is odd; the null pair is flattened to the
                            // left item alone.
                            if (hasOddItemCount) {
                                add(null)
                            }
                        }
                require(leftColumn.count() == rightColumn.count())

                leftColumn.zip(rightColumn)
                    .flatMap { if (it.second == null) listOf(it.first) else listOf(it.first, it.second!!) }
            }
            else -> unreordered
        }
    }
}

internal fun itemInfos(items: Array<NewsItem>, layouter: ScreenLayouter): List<ItemInfo> {
    val itemGroups = splitGroups(items).let { modifiedItemGroups(it, layouter) }
    // articleOffset counts articles across all groups and gives each one its position in the feed;
    // ads don't advance it.
    var articleOffset = 0
    val infos: MutableList<List<ItemInfo>> =
        itemGroups.mapIndexed { groupIndex: Int, group: List<NewsItem> ->
            group.firstOrNull()?.let { firstItem ->
                val subinfos: MutableList<ItemInfo> = mutableListOf()

                when (firstItem.itemType) {
                    NewsItem.NewsItemType.ARTICLE -> {
                        val typedFirstItem = firstItem as NewsArticle
                        val groupCount = group.count()
                        for ((groupSubindex, groupItem) in group.withIndex()) {
                            val groupArticle = groupItem as NewsArticle

                            // The checks run in order. A carousel card is inside a carousel only
                            // if the group's first article has a collection title. Otherwise any
                            // collection title of its own puts it in a collection. A small group
                            // item needs the first article's list group title. Anything else is
                            // ungrouped.
                            val groupingType =
                                when {
                                    groupArticle.listLayoutStyleType ==
                                        NewsListCellLayoutStyle.CAROUSEL_CARD &&
                                        typedFirstItem.collectionTitle != null ->
                                        ArticleGrouping.INSIDE_CAROUSEL

                                    groupArticle.collectionTitle != null ->
                                        ArticleGrouping.INSIDE_COLLECTION

                                    groupArticle.listLayoutStyleType ==
                                        NewsListCellLayoutStyle.SMALL_GROUP_ITEM &&
                                        typedFirstItem.listGroupTitle != null ->
                                        ArticleGrouping.INSIDE_SMALL_GROUP

                                    else -> ArticleGrouping.UNGROUPED
                                }

                            // columnIndex wraps the index in the group by the layouter's column
                            // count; for example, index 4 with two columns gives column 0.
                            subinfos.add(
                                ItemInfo.Article(
                                    ArticleInfo(
                                        article = groupArticle,
                                        groupIndex = groupIndex,
                                        groupSize = groupCount,
                                        indexInFeed = articleOffset++,
                                        indexInGroup = groupSubindex,
                                        isFirstInGroup = groupSubindex == 0,
                                        isLastInGroup = groupSubindex == groupCount - 1,
                                        grouping = groupingType,
                                        columnIndex =
                                            groupSubindex %
                                                layouter.numberOfColumns,
                                    ),
                                ),
                            )
                        }
                    }
                    // An ad group turns each ad into its own BannerAd entry, and the casts rely on
                    // groups never mixing ads and articles.
                    NewsItem.NewsItemType.AD ->
                        subinfos.addAll(
                            group.map {
                                ItemInfo.BannerAd(
                                    BannerAdInfo(it as NewsBannerAd),
                                )
                            },
                        )
                }

                subinfos
            } ?: listOf()
        }.toMutableList()

    // Titles are inserted while the groups are still separate lists, and only then is everything
    // flattened into one list.
    return insertTitles(infos).flatten()
}

/**
 * Before each article group, inserts at most one single-item title group. A carousel title is
 * inserted every time, a collection title only when the collection differs from the previous
 * article group's, and otherwise a small list group title. Ad groups pass through and don't change
 * the last article.
 */
internal fun insertTitles(infos: List<List<ItemInfo>>): List<List<ItemInfo>> {
    fun areNotInSameCollection(
        lhs: NewsArticle?,
        rhs: NewsArticle,
    ): Boolean = lhs?.let { !areInSameCollection(it, rhs) } ?: true

    val output: MutableList<List<ItemInfo>> = mutableListOf()
    var lastArticle: NewsArticle? = null

    for (itemList in infos) {
        val nextItem = itemList.firstOrNull()
        if (nextItem is ItemInfo.Article) {
            val articleInfo = nextItem.info
            val collectionTitle = articleInfo.article.collectionTitle
            val listGroupTitle = articleInfo.article.listGroupTitle
            // With no earlier article the collection counts as changed, so the first collection in
            // the feed always gets a title.
            val collectionHasChanged = areNotInSameCollection(lastArticle, articleInfo.article)

            when {
                articleInfo.isInsideCarousel() && collectionTitle != null -> {
                    output.add(
                        listOf(ItemInfo.Title(TitleInfo(collectionTitle, null, null, TitleType.CAROUSEL))),
                    )
                }
                articleInfo.isInsideCollection() && collectionHasChanged && collectionTitle != null -> {
                    output.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    collectionTitle,
                                    articleInfo.article.collectionSubtitle,
                                    articleInfo.article.collectionIconAsset,
                                    TitleType.COLLECTION,
                                ),
                            ),
                        ),
                    )
                }
                articleInfo.isInsideSmallGroup() && listGroupTitle != null -> {
                    output.add(
                        listOf(ItemInfo.Title(TitleInfo(listGroupTitle, null, null, TitleType.SMALL_LIST_GROUP))),
                    )
                }
            }

            lastArticle = articleInfo.article
        }

        output.add(itemList)
    }

    return output
}

internal fun safeSmallGroupItemReordering(
    layouter: ScreenLayouter,
): LayoutModifiers.SmallGroupItemReordering.Rule? =
    try {
        layouter.smallGroupItemReordering
    } catch (e: Exception) {
        Log.warn("Error in small group item reordering", e)
        null
    }

/**
 * Ads and non-article items never match. Two articles match only when collection title, subtitle
 * and icon asset are all equal, where two nulls count as equal.
 */
internal fun areInSameCollection(
    item1: NewsItem,
    item2: NewsItem,
): Boolean {
    if (item1.itemType == NewsItem.NewsItemType.AD || item2.itemType == NewsItem.NewsItemType.AD) {
        return false
    }

    val typedItem1 = (item1 as? NewsArticle) ?: return false
    val typedItem2 = (item2 as? NewsArticle) ?: return false

    return typedItem2.collectionTitle == typedItem1.collectionTitle &&
        typedItem2.collectionSubtitle == typedItem1.collectionSubtitle &&
        typedItem2.collectionIconAsset == typedItem1.collectionIconAsset
}

/**
 * The empty-title leniency applies only to the first item's title, and the layout styles must
 * match either way.
 */
internal fun areInSameListGroup(
    item1: NewsItem,
    item2: NewsItem,
): Boolean {
    if (item1.itemType == NewsItem.NewsItemType.AD || item2.itemType == NewsItem.NewsItemType.AD) {
        return false
    }

    val typedItem1 = (item1 as? NewsArticle) ?: return false
    val typedItem2 = (item2 as? NewsArticle) ?: return false

    // Article list group titles can be empty.
    // If a group with an empty name would otherwise match the other criteria, allow it.
    return typedItem1.listLayoutStyleType == typedItem2.listLayoutStyleType &&
        (
            typedItem1.listGroupTitle.isNullOrEmpty() ||
                typedItem2.listGroupTitle == typedItem1.listGroupTitle
            )
}

internal fun shouldExtendGroup(
    lhs: NewsItem,
    rhs: NewsItem,
): Boolean {
    // Banners must always be in their own list groups, because many things assume that if a group
    // has an ad it contains only ads, and that if a group has an article it contains only articles.
    // You must not break that assumption when changing what this function returns.
    return areInSameListGroup(lhs, rhs) && areInSameCollection(lhs, rhs)
}

/**
 * Combines the predicates with OR; an empty list gives a predicate that always returns false.
 */
internal fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean =
    { element -> predicates.any { it(element) } }

/**
 * Every styling child is searched, and the first non-null hit in child order is returned.
 */
internal fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    // Searches the item and its styling children for the image with the given id.
    fun findImage(displayItem: DisplayItem): DisplayItem.Image? =
        when (displayItem) {
            is DisplayItem.Image -> displayItem.takeIf { it.id == id }
            is DisplayItem.Styling -> displayItem.children.map { findImage(it) }.firstOrNull { it != null }
            is DisplayItem.Rectangle, is DisplayItem.Spacer, is DisplayItem.Text -> null
        }

    return { findImage(it) }
}

internal fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    val imageFinder = image(id)
    // A row matches when every item in it contains the image with this id and that image's image
    // value is non-null. Rows from groupBy are never empty, so all can't pass vacuously.
    return { element -> element.value.all { imageFinder(it.displayItem)?.image != null } }
}

/**
 * Returns null for an empty list and otherwise makes a single pass; for example, [3, 1, 2] gives
 * MinMax(1, 3).
 */
internal fun minMax(values: List<Double>): MinMax? {
    val first = values.firstOrNull() ?: return null
    var lowest = first
    var highest = first

    for (value in values.drop(1)) {
        lowest = min(lowest, value)
        highest = max(highest, value)
    }

    return MinMax(lowest, highest)
}

/**
 * Non-article items are dropped from each row, and a row counts as a carousel when its first
 * remaining article is inside a carousel.
 */
internal fun makeForceHeightModifiers(rows: List<List<ListPositionedItem>>): List<StylingLayoutModifier> {
    val carouselGroups =
        rows.mapNotNull { row ->
            row.mapNotNull { it.article }.takeIf { it.firstOrNull()?.isInsideCarousel == true }
        }

    // Carousel cards of differing heights are all forced to the tallest one.
    return carouselGroups.flatMap { articles ->
        val heights = articles.map { it.positionedItem.frame.height }
        // Rows with fewer than two cards, or with heights within 0.0001 of each other, produce no
        // modifiers, which lets process return without another pass. For example, heights 120, 150
        // and 150 give every card ForceHeight 150.
        val range = if (heights.size < 2) null else minMax(heights)

        if (range == null || abs(range.max - range.min) < 0.0001) {
            emptyList<StylingLayoutModifier>()
        } else {
            articles.map { StylingLayoutModifier.ForceHeight(it.articleItem.articleId, range.max) }
        }
    }
}

internal fun makeOmitAdjacentModifiers(
    removal: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    items: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
    // A row qualifies when it matches any of the configured ids, and rows are formed by grouping
    // the column-positioned items by their row number.
    val rowPredicate = anyPredicate(removal.id.map { rowHasOnlyPlaceholders(it) })
    val matchingRows = items.groupBy { it.row }.filter { rowPredicate(it) }

    if (matchingRows.isEmpty()) {
        return emptyList()
    }

    // Every article in a qualifying row gets an OmitPlaceholder modifier by its article id; items
    // without an article are skipped.
    return matchingRows.values
        .flatMap { row -> row.map { it.item.article?.articleId } }
        .filterNotNull()
        .map { StylingLayoutModifier.OmitPlaceholder(it) }
}
