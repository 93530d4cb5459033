package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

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
        // Sizes depend on the current modifiers, so every pass recomputes the whole chain from
        // sizing onward.
        val displaySizes = sizeCalculator.displayItems(itemInfos = items, layoutModifiers = modifiers)
        val columns = columnCalc.position(items = displaySizes)
        // Placeholder omission is tried at most once: after its modifiers are added,
        // containsOmitPlaceholder stops another round, which bounds the recursion.
        spec.layoutModifiers.removeAdjacentPlaceholderImages?.let {
            if (!modifiers.containsOmitPlaceholder) {
                val newModifiers =
                    makeOmitAdjacentModifiers(removal = it, items = columns)
                // Only reprocesses when the columns actually yield omissions; otherwise layout
                // continues with the current columns.
                if (newModifiers.isNotEmpty()) {
                    return process(
                        items,
                        spec,
                        modifiers.adding(newModifiers),
                    )
                }
            }
        }
        // Forced-height modifiers are derived from the placed result, so they come after
        // placement.
        val withScrollSnaps = placementCalculator.position(items = columns)
        // Like omission, forcing uniform height runs one extra pass at most, guarded by
        // containsForceHeight; with both enabled there can be up to three passes.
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
