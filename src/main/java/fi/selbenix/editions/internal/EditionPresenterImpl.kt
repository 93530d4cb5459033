/*
 * Lets callers download catalog editions and, once an edition is downloaded, get an Intent that
 * opens it, either handed back or launched directly. Downloads run through an
 * IssueDownloadCoordinator, whose callbacks are forwarded to the caller's listener. Each running
 * download's Cancelable is kept per edition id, so a repeated request returns the same operation.
 * Opening runs through the shared IssueDownloader.INSTANCE. While an open is in progress, its
 * callbacks object is kept per edition id, and this blocks a second open of that edition until a
 * final callback removes the entry.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.IssueDownloader.DownloadCallbacks

import java.util.UUID

/**
 * spreadSelectionFrameColor is read when onIssueReady runs, not when an open is requested, so
 * changing it while an open is in progress affects that open's Intent.
 */
internal class EditionPresenterImpl(
        context: Context,
        private val issueCatalog: IssueCatalog,
        private val downloadedEditionsProvider: DownloadedEditionsProvider,
        var spreadSelectionFrameColor: Int = 0x3B79BF) : EditionPresenter {

    private val editionDownloadCoordinator: IssueDownloadCoordinator = IssueDownloadCoordinator(context)
    /**
     * An entry means an open of that edition is in progress. Every final callback (finished, no
     * entitlements, issue ready) removes it.
     */
    private val issueDownloaderListeners: MutableMap<UUID, DownloadCallbacks> = mutableMapOf()
    /**
     * Holds only downloads this presenter started. An entry is removed on success, failure or
     * missing entitlements, but a canceled operation stays until the next request for the same id
     * overwrites it.
     */
    private val downloadOperations: MutableMap<UUID, Cancelable> = mutableMapOf()

    override fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable? {
        val operation = downloadOperations[editionId]
        // A canceled operation is not reused. The code goes on and starts a new download, which
        // replaces the map entry.
        if (operation != null && !operation.isCanceled) {
            return operation
        }

        // Every early failure is reported synchronously through the listener and returns null, so
        // callers must handle both the callback and the null.
        val currentIssue = issueCatalog.issue(editionId)
        if (currentIssue == null) {
            downloadProgressListener.editionDidFailDownload(editionId,
                    Exception("Edition id $editionId not found in the feed")
            )
            return null
        } else if (currentIssue.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(editionId,
                    Exception("Edition $editionId is already downloaded")
            )
            return null
        }

        val coordinatorDownloadProgressListener =
                object : IssueDownloadCoordinator.DownloadProgressListener {
                    override fun editionWillStartDownload(editionId: UUID) {
                        downloadProgressListener.editionWillStartDownload(editionId)
                    }

                    // The arguments are reordered on purpose: the coordinator passes (spent,
                    // remaining, started), while the outer listener takes started before the two
                    // times.
                    override fun editionDownloadProgress(editionId: UUID, progress: Float, downloadTimeSpent: Long, downloadTimeRemaining: Long, downloadStarted: Boolean) {
                        downloadProgressListener.editionDownloadProgress(editionId, progress, downloadStarted, downloadTimeSpent, downloadTimeRemaining)
                    }

                    override fun editionDidDownload(editionId: UUID) {
                        // The entry is dropped before the catalog update, so a request made while
                        // that update runs starts fresh instead of getting the finished operation.
                        downloadOperations.remove(editionId)
                        // Success reaches the caller only through the block passed to
                        // updateIssues, so when that notification fires depends on that call.
                        issueCatalog.updateIssues {
                            downloadProgressListener.editionDidDownload(editionId)
                        }
                    }

                    override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
                        downloadOperations.remove(editionId)
                        downloadProgressListener.editionDidFailDownload(editionId, exception)
                    }

                    override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                        downloadOperations.remove(editionId)
                        downloadProgressListener.editionDidFailWithNoEntitlements(editionId)
                    }
                }

        val downloadOperation = editionDownloadCoordinator.downloadIssue(editionId, coordinatorDownloadProgressListener)
        // A null from the coordinator means no download started. It is reported as a failure and
        // nothing is stored.
        if (downloadOperation != null) {
            downloadOperations[editionId] = downloadOperation
            return downloadOperation
        } else {
            downloadProgressListener.editionDidFailDownload(editionId,
                    Exception("Unable to start $editionId download")
            )
            return null
        }
    }

    /**
     * Requires the edition to be in downloadedEditions() and no open already in progress for it.
     * Otherwise the callback fires synchronously with an error and no download starts.
     */
    override fun getOpenEditionIntent(editionId: UUID, onIntentReady: (intent: Intent?, openEditionError: OpenError?) -> Unit) {
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        } else if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val downloadCallbacks: DownloadCallbacks = object : DownloadCallbacks {
            // This is set once onIssueReady has answered the caller, so a later unsuccessful
            // finish does not report a second result.
            var onIssueReadyReceived = false

            override fun onDownloadProcessFinished(issueUuid: UUID, success: Boolean, error: Throwable?) {
                // A successful finish with no prior onIssueReady calls nothing here, so the caller
                // only hears back through onIssueReady or an error.
                if (!onIssueReadyReceived && !success) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }

                issueDownloaderListeners.remove(issueUuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(issueUuid: UUID) {
                onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(issueUuid)
            }

            override fun onIssueReady(issueId: UUID, intent: Intent?) {
                onIssueReadyReceived = true
                // The issue is looked up again at ready time, because the catalog may have changed
                // since the request. A missing issue gives EDITION_NOT_FOUND, even with a valid
                // Intent.
                val issue = issueCatalog.issue(issueId)
                if (issue == null) {
                    onIntentReady(null, OpenError.EDITION_NOT_FOUND)
                } else if (intent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", issue.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(intent, null)
                }

                issueDownloaderListeners.remove(issueId)
            }
        }

        // The callbacks are stored before download is called. If the downloader calls back
        // synchronously, the removal then runs after the insert instead of leaving a stale entry
        // that would block every later open.
        issueDownloaderListeners[editionId] = downloadCallbacks
        IssueDownloader.INSTANCE.download(editionId, downloadCallbacks)
    }

    /**
     * Same checks and callback flow as getOpenEditionIntent. The difference is that a ready Intent
     * is launched with the given context and the caller receives only null or an error.
     */
    override fun openEdition(editionId: UUID, context: Context, onFinishedOpening: (openEditionError: OpenError?) -> Unit) {
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        } else if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val downloadCallbacks: DownloadCallbacks = object : DownloadCallbacks {
            var onIssueReadyReceived = false
            override fun onDownloadProcessFinished(issueUuid: UUID, success: Boolean, error: Throwable?) {
                if (!onIssueReadyReceived && !success) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    Log.error("Error opening edition: $error")
                }

                issueDownloaderListeners.remove(issueUuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(issueUuid: UUID) {
                onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(issueUuid)
            }

            override fun onIssueReady(issueId: UUID, intent: Intent?) {
                onIssueReadyReceived = true
                val issue = issueCatalog.issue(issueId)
                if (issue == null) {
                    onFinishedOpening(OpenError.EDITION_NOT_FOUND)
                } else if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", issue.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // startActivity is called before onFinishedOpening(null), so the caller's
                    // success callback runs after the launch request.
                    context.startActivity(intent)
                    onFinishedOpening(null)
                }

                issueDownloaderListeners.remove(issueId)
            }
        }

        issueDownloaderListeners[editionId] = downloadCallbacks
        IssueDownloader.INSTANCE.download(editionId, downloadCallbacks)
    }
}
