/*
 * Removes downloaded editions in two ways. One removes every edition at once on the caller's
 * thread. The other removes a single edition on the background executor. In both cases
 * IssueDownloader deletes the issue records and cleans the download folders. The issue catalog is
 * then refreshed before the caller's completion runs.
 */
package fi.selbenix.editions.internal

import android.content.Context

import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID
import java.util.concurrent.Executor

class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueCatalog: IssueCatalog,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : DownloadedEditionsManager {

    /**
     * Runs wholly on the calling thread. IssueDownloader deletes all issues first. The provider is
     * then asked which editions to clean. For each listed edition, cleanup starts with no
     * completion and onDeletedEdition fires at once. The catalog refresh follows.
     */
    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteAllIssues()
        downloadedEditionsProvider.downloadedEditions().forEach {
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, it.toString(), AdManagerHolder.adManager(), null)
            onDeletedEdition(it)
        }
        issueCatalog.updateIssues { completion() }
    }

    /**
     * Deletion and folder cleanup run on the background executor. The catalog update is started on
     * the main thread once cleanup reports back. Completion is posted to the main thread again,
     * whatever thread updateIssues calls back on.
     */
    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        backgroundExecutor.execute {
            IssueDownloader.INSTANCE.deleteIssue(editionId)
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, editionId.toString(), AdManagerHolder.adManager()) {
                mainThreadExecutor.execute {
                    issueCatalog.updateIssues {
                        mainThreadExecutor.execute {
                            completion()
                        }
                    }
                }
            }
        }
    }
}
