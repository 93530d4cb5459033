/*
 * Couples a section title item with its layout position.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedSectionTitle(
    val title: TitleItem,
    val positionedItem: PositionedItem
)
