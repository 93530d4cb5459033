/*
 * Builds one issue-list URL per organisation and hands them to a MultiListProvider, which
 * downloads them and writes a combined JSON file and one file per list. update lets callers share
 * one running Single. A call made before that Single finishes gets the same instance instead of
 * starting another update.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import java.util.concurrent.Executor

class EditionsListProvider(
    val context: Context,
    private val editionsIssueListUrlTemplate: String,
    private val editionOrgs: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption
) : EditionsProvider {

    private val provider: EditionsProvider

    init {
        // An empty list is only logged, and construction continues with no URLs.
        if (editionOrgs.isEmpty()) {
            Log.error("'editions_orgs' can't be empty")
        }
        val lists = editionOrgs.map { org ->
            editionsIssueListUrlTemplate.replace("{{org}}", org)
        }
        provider = MultiListProvider(
            lists,
            downloadQueue,
            issuesEtagStore,
            issuesHashStore,
            backgroundExecutor,
            issuesJsonFileFactory = { DataStorage.issuesJsonFile(context, storageLocationProvider.invoke()) },
            issuesOrgJsonFileFactory = { id -> DataStorage.issuesJsonFile(context, id, storageLocationProvider.invoke()) })
    }

    private var single: Single<Boolean>? = null

    /**
     * If an update is already running, its Single is returned as is.
     */
    override fun update(): Single<Boolean> {
        this.single?.let {
            return it
        }

        val single = provider.update()
        // When the Single finishes, the cached reference is cleared so that the next call starts a
        // fresh update.
        single.always { _, _ ->
            this.single = null
        }
        this.single = single
        return single
    }
}
