/*
 * Builds a content Uri for a catalog entry from its guid.
 */
package fi.selbenix.maggio.library.catalog

import android.net.Uri
import fi.selbenix.editions.internal.catalog.CatalogEntry

object MaggioIssueUriProvider {

    fun uriForIssue(issue: CatalogEntry): Uri {
        return Uri.parse("content://issue/${issue.guid}")
    }

}
