/*
 * For each product tag, finds the newest issue the catalog has and sends these to one listener,
 * optionally keeping only one organization's issues. A null product array means every tag the
 * catalog knows. Only catalog updates re-run refresh, since issue-information updates are ignored,
 * and resume and pause only add and remove that callback.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

/**
 * Loader for the latest available issues.
 */
internal class LatestIssuesLoader(
    private val products: Array<String>?,
    private val organizationTag: String?
) : IssueLoader {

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
        // With no listener set, nothing is computed; with no catalog, an empty list is sent.
        val listener = listener ?: return
        val issueCatalog = issueCatalog ?: return listener.onIssuesLoaded(this, ArrayList())
        val productTags = products?.let { listOf(*it) } ?: issueCatalog.allProductTags()
        var issues = ArrayList<MaggioIssue>()
        // Results follow the order of the tags, and tags with no issue are skipped.
        for (tag in productTags) {
            val issue = issueCatalog.latestIssueForProductTag(tag)
            if (issue != null) {
                issues.add(issue)
            }
        }
        // This filter runs after each product's newest issue is picked. Example: with products a
        // and b and organization x, if a's newest issue is from x and b's newest is from y, only
        // a's issue is sent, even when b has older issues from x.
        organizationTag?.let {
            val filtered = ArrayList<MaggioIssue>()
            for (issue in issues) {
                if (it == issue.organizationTag) {
                    filtered.add(issue)
                }
            }
            issues = filtered
        }
        listener.onIssuesLoaded(this, issues)
    }

    override fun resume() {
        this.issueCatalog ?: return
        this.issueCatalog.addListener(this.issueCatalogListener)
    }

}
