/*
 * Sends every catalog issue whose product tag is in the given array to one listener, optionally
 * keeping only one organization's issues. refresh filters by product, then by organization, then
 * sorts when more than one product is given. Catalog updates re-run refresh, issue-information
 * updates are ignored, and resume and pause only add and remove that callback.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

/**
 * Loader for array of product tags and/or organization tag
 */
internal class MultiProductLoader(private val products: Array<String>, private val organizationTag: String? = null) : IssueLoader {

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
        var issues = issueCatalog?.filteredIssues { issue -> products.contains(issue.productTag) } ?: arrayOf()
        organizationTag?.let {
            issues = issues.filter { issue -> it == issue.organizationTag }.toTypedArray()
        }
        // With one product, the issues keep the order the catalog returned. Example: with products
        // [b, a] and one issue each from the same date, b comes before a, while an issue a day
        // newer comes first whatever its product.
        if (products.size > 1) {
            // Newest first; issues published on the same date keep the order of the product tags
            issues.sortWith(Comparator { issue, otherIssue ->
                if (issue.publishDate == otherIssue.publishDate) {
                    // indexOf cannot return -1 here, because the product filter above kept only
                    // tags that are in the array.
                    products.indexOf(issue.productTag).compareTo(products.indexOf(otherIssue.productTag))
                } else {
                    otherIssue.publishDate.compareTo(issue.publishDate)
                }
            })
        }
        listener?.onIssuesLoaded(this, issues.toList())
    }

    override fun resume() {
        this.issueCatalog?.addListener(this.issueCatalogListener)
    }

}
