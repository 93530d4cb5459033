/*
 * Sends the catalog's issues that are on disk to one listener, and sends them again whenever the
 * catalog reports either a catalog update or an issue-information update. resume registers the
 * catalog callback and pause removes it, but neither sends any data, so the first list comes only
 * from an explicit refresh or a later catalog event.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

internal class DownloadedIssuesLoader : IssueLoader {

    private var listener: IssueLoader.IssueLoaderListener? = null

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }

    /**
     * The catalog is read once, at construction, so if the holder has none then, this loader never
     * gets one.
     */
    private val issueCatalog: IssueCatalog? = IssueCatalogHolder.issueCatalog
    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onCatalogUpdated() {
            refresh()
        }

        override fun onIssuesInformationUpdated() {
            refresh()
        }

    }

    override fun pause() {
        this.issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun refresh() {
        // When there is no catalog, an empty list is still sent.
        val issues = issueCatalog?.filteredIssues { it.isOnDisk } ?: arrayOf()
        listener?.onIssuesLoaded(this, issues.toList())
    }

    override fun resume() {
        this.issueCatalog?.addListener(issueCatalogListener)
    }

}
