/*
 * Holds two CatalogEntryGroup values, each of which may be null.
 */
package fi.selbenix.maggio.library.ui

data class GroupedIssues(
    val firstGroup: CatalogEntryGroup?,
    val secondGroup: CatalogEntryGroup?,
)
