/*
 * Caches the issue list fetched by AllIssuesLoader and indexes it by UUID and by product tag for
 * lookups. updateIssues must run on the main thread. On success it replaces the cached list and
 * rebuilds both indexes. It then calls the completion and notifies listeners, whether or not
 * loading failed. updateOnDiskStateForIssue changes the cached issue objects in place and raises a
 * separate listener event.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.editions.internal.io.AllIssuesLoader

import java.util.Date
import java.util.UUID

class IssueCatalog(
    private val allIssuesLoader: AllIssuesLoader,
) {

    interface Listener {
        fun onIssuesInformationUpdated()
        fun onCatalogUpdated()
    }

    private val listeners = mutableSetOf<Listener>()
    private var issues: MutableMap<UUID, MaggioIssue> = mutableMapOf()
    private var issuesByProduct: MutableMap<String, Array<UUID>> = mutableMapOf()
    /**
     * Null until the first successful load, so every list-based query returns an empty result
     * before then.
     */
    private var loadedIssues: List<MaggioIssue>? = null

    private fun notifyListenersCatalogUpdated() {
        // Iterates over a copy so a listener can add or remove listeners inside its callback
        // without a concurrent modification error.
        listeners.toSet().forEach { it.onCatalogUpdated() }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toSet().forEach { it.onIssuesInformationUpdated() }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun allIssueUuids(): Array<UUID> {
        return allIssues().map { it.uuid }.toTypedArray()
    }

    fun allIssues(): List<MaggioIssue> {
        return loadedIssues ?: listOf()
    }

    fun allProductTags(): List<String> {
        // Duplicate tags collapse into a single entry each.
        return loadedIssues?.map { it.productTag }?.toSet()?.toList() ?: listOf()
    }

    fun filteredIssues(filterFun: (MaggioIssue) -> Boolean): Array<MaggioIssue> {
        return loadedIssues?.filter(filterFun)?.toTypedArray() ?: arrayOf()
    }

    fun issue(issueId: UUID): MaggioIssue? {
        return issues[issueId]
    }

    fun issuesForProduct(productTag: String): Array<UUID> {
        return issuesByProduct[productTag] ?: arrayOf()
    }

    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        return loadedIssues?.filter { it.productTag == productTag }?.sortedByDescending { it.publishDate }
            ?.firstOrNull()
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun updateOnDiskStateForIssue(
        issueId: UUID,
        onDisk: Boolean,
        readyToBePrepared: Boolean,
        downloadDate: Date?,
    ) {
        issues[issueId]?.let {
            it.isOnDisk = onDisk
        }

        issues[issueId]?.let {
            // Do not change download date if the issue has already been downloaded before
            if ((it.downloadDate == null && downloadDate != null) || downloadDate == null) {
                it.downloadDate = downloadDate
            }
            it.isReadyToBePreparedForPresentation = readyToBePrepared
        }

        notifyListenersIssuesInformationUpdated()
    }

    @JvmOverloads
    fun updateIssues(completion: ((Boolean) -> Unit)? = null) {
        Assertions.assertMainThread()

        allIssuesLoader.loadIssues { issues, error ->
            // Refresh the issue cache
            if (error == null) {
                // On error this block is skipped, so the previous list and both indexes stay as
                // they were.
                loadedIssues = issues

                this.issues.clear()
                this.issuesByProduct.clear()

                // Index loaded issues by issue ID
                loadedIssues?.forEach {
                    this.issues[it.uuid] = it
                }

                // Index loaded issues by product tag
                for (tag in allProductTags()) {
                    issuesByProduct[tag] =
                        loadedIssues?.filter { it.productTag == tag }?.map { it.uuid }?.toTypedArray()
                            ?: arrayOf()
                }
            }

            // Runs on both outcomes, and the catalog-updated event fires even when loading failed.
            completion?.invoke(error == null)
            notifyListenersCatalogUpdated()
        }
    }
}
