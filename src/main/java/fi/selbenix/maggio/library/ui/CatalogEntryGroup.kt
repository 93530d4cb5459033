package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Holds a collection of [CatalogEntry] objects together with the title of the group
 *
 * @property title The title to be shown in the GUI
 * @property issues The issues contained in that group
 */
data class CatalogEntryGroup(val title: String, val issues: List<CatalogEntry>)
