/*
 * Assigns each styled item a row, a starting column and a span on a grid of
 * screenLayouter.numberOfColumns columns. position walks the items in order, keeping the current
 * row number and the set of columns already taken in that row. pickColumn searches that set for a
 * free run from the left or the right, and markColumns records the chosen run.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {

    /**
     * Adds columns startIndex through startIndex + span - 1; a span of zero or less adds nothing.
     */
    private fun MutableSet<Int>.markColumns(startIndex: Int, span: Int) {
        addAll(startIndex until startIndex + span)
    }

    private fun MutableSet<Int>.pickColumn(side: FloatSide, columnSpan: Int): ColumnPick {
        require(columnSpan > 0)
        val numberOfColumns = screenLayouter.numberOfColumns
        val pick: ColumnPick
        when (side) {
            FloatSide.LEFT -> {
                pick =
                    (0..<numberOfColumns).firstNotNullOfOrNull { i ->
                        val all = (i until i + columnSpan).all { it < numberOfColumns && !contains(it) }
                        if (all) ColumnPick(i, false) else null
                    } ?: ColumnPick.starting
            }
            FloatSide.RIGHT -> {
                pick =
                    (numberOfColumns - 1 downTo 0).firstNotNullOfOrNull { i ->
                        val startIndex = i - columnSpan + 1
                        val all = (startIndex..i).all { it >= 0 && !contains(it) }
                        if (all) ColumnPick(startIndex, false) else null
                    } ?: ColumnPick.starting
            }
        }
        return pick
    }

    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val numberOfColumns = screenLayouter.numberOfColumns
        var previousFloat: FloatSide? = null
        val usedColumns = mutableSetOf<Int>()
        // Starts at -1 so the first startNewRow yields row 0.
        var row = -1
        val updatedItems =
            buildList {
                fun startNewRow() {
                    usedColumns.clear()
                    row++
                }

                // Items whose displayItem is not Styling produce no output and leave previousFloat
                // unchanged.
                items.forEach { item ->
                    val styling = item.displayItem as? DisplayItem.Styling
                    if (styling != null) {
                        val columnSpan = styling.columnSpan
                        val isFirstInGroup = item.isFirstInGroup
                        val side = styling.float
                        when {
                            // Items inside a carousel are always simply laid out in a single column.
                            item.isInsideCarousel -> {
                                // Only a group's first item opens a row; carousel items take
                                // column 0 with span 0 and mark no columns.
                                if (isFirstInGroup) {
                                    startNewRow()
                                }
                                add(ColumnPositionedItem(item, isFirstInGroup, 0, 0, row))
                            }
                            // A float right after a floated item in the same group packs into the
                            // current row, and opens a new row only when the ColumnPick.starting
                            // fallback reports newRow.
                            previousFloat != null && !isFirstInGroup && columnSpan > 0 -> {
                                val side = styling.float ?: FloatSide.LEFT
                                val pick = usedColumns.pickColumn(side, columnSpan)
                                if (pick.newRow) {
                                    startNewRow()
                                }
                                usedColumns.markColumns(pick.index, columnSpan)
                                add(
                                    ColumnPositionedItem(
                                        item = item,
                                        startsNewRow = pick.newRow,
                                        column = pick.index,
                                        columnSpan = columnSpan,
                                        row = row,
                                    )
                                )
                            }
                            side != null && columnSpan > 0 -> {
                                // The emptied set lets the pick sit at its side's edge whenever
                                // columnSpan does not exceed numberOfColumns.
                                startNewRow()
                                val pick = usedColumns.pickColumn(side, columnSpan)
                                usedColumns.markColumns(pick.index, columnSpan)
                                add(
                                    ColumnPositionedItem(
                                        item = item,
                                        startsNewRow = true,
                                        column = pick.index,
                                        columnSpan = columnSpan,
                                        row = row,
                                    )
                                )
                            }
                            else -> {
                                startNewRow()
                                add(
                                    ColumnPositionedItem(item, true, 0, columnSpan, row)
                                )
                                // A span of zero or less claims the whole row, so a following
                                // float cannot share it.
                                usedColumns.markColumns(0, if (columnSpan > 0) columnSpan else numberOfColumns)
                            }
                        }
                        previousFloat = styling.float
                    }
                }
            }
        return updatedItems
    }
}
