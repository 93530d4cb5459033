package fi.selbenix.maggio.library.n3k

/**
 * The result of ColumnPositionCalculator.position for one item.
 */
data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    /**
     * Span of the column, relative to the overall column count of the article.
     */
    val columnSpan: Int,
    /**
     * Zero based index for the row on which this column sits on. Note that multiple columns
     * can share the same row.
     */
    val row: Int,
) {
    val displayItem: DisplayItem get() = item.displayItem
    /**
     * Forwarded from the wrapped item so callers need not reach into it.
     */
    val isFirstInGroup: Boolean get() = item.isFirstInGroup
    val isInsideCarousel: Boolean get() = item.isInsideCarousel
}
