/*
 * Looks up the catalog issue whose guid matches the given one and sends it as a one-element list,
 * or sends an empty list when there is no catalog or no match. Only catalog updates re-run the
 * lookup, and resume and pause add and remove that callback.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

/**
 * Loader for finding one specific issue
 */
internal class SingleIssueLoader(private val guid: String) : IssueLoader {

    private var listener: IssueLoader.IssueLoaderListener? = null

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
        }
    }

    override fun pause() {
        this.issueCatalog?.removeListener(this.issueCatalogListener)
    }

    override fun refresh() {
        // If several issues share the guid, only the first one the catalog returns is sent.
        val issue: MaggioIssue? = issueCatalog?.filteredIssues { it.guid == guid }?.firstOrNull()
        if (issue == null) {
            listener?.onIssuesLoaded(this, emptyList())
            return
        }
        listener?.onIssuesLoaded(this, listOf(issue))
    }

    override fun resume() {
        this.issueCatalog?.addListener(this.issueCatalogListener)
    }

}
