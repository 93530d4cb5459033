/*
 * Pairs a title's metadata with one display item.
 */
package fi.selbenix.maggio.library.n3k

data class TitleItem(
    val titleInfo: TitleInfo,
    val displayItem: DisplayItem,
)
