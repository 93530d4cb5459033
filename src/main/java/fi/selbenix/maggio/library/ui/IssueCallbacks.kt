/*
 * Passes a tab index and the item view along with an issue choice, but only a guid and a page
 * index with a bookmark.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Implemented by the host activity: opens an issue chosen in a tab, or a bookmarked page of one.
 */
interface IssueCallbacks {
    fun onIssueSelected(catalogEntry: CatalogEntry, itemView: View, tabIndex: Int)

    fun onBookmarkSelected(issueGuid: String, pageIndex: Int)
}
