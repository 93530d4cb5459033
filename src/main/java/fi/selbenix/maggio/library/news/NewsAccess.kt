/*
 * Decides whether the user may read full news articles. It tries, in order, a free-access flag,
 * per-product access entitlements, an access-to-everything check and, failing those, access to any
 * recent catalog issue whose product tag is in allAccessEntitlementProductTags. That issue list is
 * filled only when LatestIssuesLoader reports loaded issues after a refresh, so until then the
 * issue-based check sees nothing.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.LatestIssuesLoader

class NewsAccess(
    private val freeFullArticleAccess: Boolean,
    private val allAccessEntitlementProductTags: Array<String>?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null,
    val accessEntitlements: List<String>?
) {
    private val latestIssuesLoader = LatestIssuesLoader(null, null)
    /**
     * Stays null until the first load, and for good if no product tags were given.
     */
    private var allAccessEntitlementIssues: List<CatalogEntry>? = null
    private var refreshCompletionCallback: (() -> Unit)? = null

    init {
        latestIssuesLoader.setListener(object : IssueLoader.IssueLoaderListener {
            override fun onIssuesLoaded(loader: IssueLoader, entries: List<CatalogEntry>) {
                allAccessEntitlementProductTags?.let { tags ->
                    allAccessEntitlementIssues = entries.filter { tags.contains(it.productTag) }
                }

                refreshCompletionCallback?.invoke()
                // Only one completion is held. A second refresh(completion) before loading
                // finishes replaces the first. Clearing the callback here keeps a later plain
                // refresh() from firing it again.
                refreshCompletionCallback = null
            }
        })
    }

    fun refresh() {
        latestIssuesLoader.refresh()
    }

    fun refresh(completion: () -> Unit) {
        refreshCompletionCallback = completion
        latestIssuesLoader.refresh()
    }

    val userHasAccessToFullArticles: Boolean get() {
        val hasAccessToAccessTypeEntitlement = accessEntitlements?.any {
            // With no provider, every comparison is null against HAS_ACCESS and so false. Only
            // freeFullArticleAccess can then grant access.
            entitlementsProvider?.accessToProduct(it) == IssueAccess.HAS_ACCESS
        } ?: false

        if (hasAccessToAccessTypeEntitlement || freeFullArticleAccess || entitlementsProvider?.accessToEverything() == IssueAccess.HAS_ACCESS) {
            return true
        } else {
            // For example, if two loaded issues match the tags and the user owns just one of them,
            // the result is true.
            return allAccessEntitlementIssues.orEmpty().any {
                entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS
            }
        }
    }
}
