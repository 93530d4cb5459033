package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

/**
 * An [EditionsProvider] that downloads a single issues list feed.
 *
 * The stored [Etag][IssuesEtagStore] is sent with full requests, and when an issues hash
 * is stored in [IssuesHashStore] only a diff against the local copy is requested.
 */
class SingleListProvider(
    private val url: String,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesOrgJsonFileFactory: (String) -> File?
) : EditionsProvider {

    private val feedId = urlToId(url)

    /**
     * Returns null for an empty body, a parse failure or a missing key. The caller then treats the
     * feed as having no hash.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val bytes = download.downloadedBytes
        if (bytes.isEmpty()) {
            return null
        }
        try {
            val jsonObject = JSONObject(download.responseAsUTF8String)
            // issues_hash may not exist.
            return if (jsonObject.has("issues_hash")) {
                jsonObject.getString("issues_hash")
            } else {
                null
            }
        } catch (e: Exception) {
            Log.error(e)
        }

        return null
    }

    /**
     * Returns false on an empty body or unparseable JSON, so such responses go to
     * processFullDownload.
     */
    private fun isDiffResponse(download: URLDownload): Boolean {
        val bytes = download.downloadedBytes
        if (bytes.isEmpty()) {
            return false
        }
        try {
            val jsonObject = JSONObject(download.responseAsUTF8String)
            // isDiffResponse should be false if full catalog response.
            return if (jsonObject.has("issues")) {
                false
            } else {
                jsonObject.has("issues_hash")
            }
        } catch (e: Exception) {
            Log.error(e)
        }

        return false
    }

    private fun processDiffDownload(download: URLDownload, subject: SingleSubject<Boolean>) {
        // Parsing, file IO and store writes run on backgroundExecutor instead of in the download
        // callback.
        backgroundExecutor.execute {
            if (download.isCanceled) {
                subject.onError(Exception("download cancelled"))
                return@execute
            }
            val statusCode = download.httpStatusCode
            // Any status other than 200 on the diff path, including 304, triggers a full
            // re-download. It is not treated as "no updates".
            if (statusCode != 200) {
                // We aren't getting status code which we expect.
                // Fallback to old logic to download full catalog.
                retryWithFullDownload(subject)
                return@execute
            }
            val bytes = download.downloadedBytes
            if (bytes.isEmpty()) {
                // Empty diff response.
                // Fallback to old logic to download full catalog.
                retryWithFullDownload(subject)
                return@execute
            }
            val issueCatalogDiff = CatalogDiff.fromData(download.responseAsUTF8String)
            if (issueCatalogDiff == null) {
                // Invalid diff json response.
                // Fallback to old logic to download full catalog.
                retryWithFullDownload(subject)
                return@execute
            }
            val issuesJsonFile = issuesOrgJsonFileFactory(feedId)
            if (issuesJsonFile == null) {
                // Unable to get file for storing catalog JSON.
                // Fallback to old logic to download full catalog.
                retryWithFullDownload(subject)
                return@execute
            }
            // The diff can only be applied on top of the stored catalog. If that file is missing
            // or unreadable, a full download is needed.
            val existingCatalogString = Helpers.loadStringFromDisk(issuesJsonFile)
            if (existingCatalogString == null) {
                // Unable to load old catalog JSON so we can't apply diff.
                retryWithFullDownload(subject)
                return@execute
            }
            applyDiffToCatalog(existingCatalogString, issueCatalogDiff).success { diffedCatalogString ->
                val success = Helpers.saveStringToDisk(issuesJsonFile, diffedCatalogString)
                if (success) {
                    // Diff applied.
                    issuesHashStore.saveIssuesHashForFeedId(feedId, issueCatalogDiff.issuesHash)
                    // The hash and the Etag are saved only after the merged catalog is on disk. If
                    // the write failed, the stored hash would no longer match the file that later
                    // diffs are applied to.
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    subject.onSuccess(true)
                    Log.debug("diff applied with success to $feedId")
                } else {
                    // Unable to save catalog json.
                    // Fallback to old logic to download full catalog.
                    retryWithFullDownload(subject)
                }
            }.error {
                // Unable to apply diff.
                // Fallback to old logic to download full catalog.
                retryWithFullDownload(subject)
            }
        }
    }

    private fun processFullDownload(download: URLDownload, single: SingleSubject<Boolean>) {
        backgroundExecutor.execute {
            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@execute
            }
            val statusCode = download.httpStatusCode
            val bytes = download.downloadedBytes
            // A 304 has no body, so an empty body is an error only for other codes. On that error
            // both stores are cleared, so the next update is a full, unconditional request.
            if (bytes.isEmpty() && statusCode != 304) {
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                single.onError(Exception("download is empty"))
                return@execute
            }
            when (statusCode) {
                200 -> {
                    val issuesJsonFile = issuesOrgJsonFileFactory(feedId)
                    if (issuesJsonFile != null) {
                        // The hash is read before the bytes are written, from the same response. A
                        // full catalog with no "issues_hash" stores null, so the next update stays
                        // on the full path.
                        val issuesHash = getIssuesHash(download)
                        val success = Helpers.saveBytesToDisk(issuesJsonFile, bytes)
                        if (success) {
                            // Response is fresh. Save on disk. The stores are written before
                            // success is signalled, as the merge reads the feed's etag from them.
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                            single.onSuccess(true)
                        } else {
                            single.onError(Exception("Unable to save issues json file for feed: $url"))
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    } else {
                        single.onError(Exception("Unable to access issues json file for feed: $url"))
                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }
                }
                304 -> {
                    // Send success with updates flag == false.
                    single.onSuccess(false)
                }
                else -> single.onError(Exception("Unexpected status code from feed: $url"))
            }
        }
    }

    private fun retryWithFullDownload(subject: SingleSubject<Boolean>) {
        // Both the hash and the Etag are cleared first, so that update() cannot pick the diff path
        // again and the full request is sent without If-None-Match. The next response is then a
        // fresh 200 body rather than a 304, and the diff cannot retry in a loop.
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        // Full request.
        update(subject)
    }

    private fun startDiffCatalogUpdate(issuesHash: String, single: SingleSubject<Boolean>) {
        val diffUrl = "${url.removeSuffix("/")}/diff/$issuesHash"
        val url = URLDownload.getUrlFromString(diffUrl)
        if (url != null) {
            val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
            // 60 * 1000 = 60000, which is a 60 second read timeout. It is set only on the diff
            // request.
            download.readTimeout = 60 * 1000
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(completedDownload: URLDownload, success: Boolean, error: Exception?) {
                    if (success) {
                        // Check if diff response valid.
                        if (isDiffResponse(completedDownload)) {
                            processDiffDownload(completedDownload, single)
                        } else {
                            processFullDownload(completedDownload, single)
                        }
                    } else {
                        single.onError(error)
                    }
                }
            })
            downloadQueue.queueDownload(download)
        } else {
            // The diff URL could not be parsed. The error is passed on without falling back to a
            // full request.
            single.onError(Exception(""))
        }
    }

    private fun startFullCatalogUpdate(single: SingleSubject<Boolean>) {
        val download = configureUrlDownload(url, downloadQueue,
            eTag = issuesEtagStore.etagForFeedId(feedId))
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(completedDownload: URLDownload, success: Boolean, error: Exception?) {
                if (success) {
                    processFullDownload(completedDownload, single)
                } else {
                    single.onError(error)
                }
            }
        })
        downloadQueue.queueDownload(download)
    }

    override fun update(): Single<Boolean> {
        // A fresh subject is used for each call. Fallbacks reuse the same subject, so the caller
        // gets exactly one final result.
        return SingleSubject.create<Boolean>().also { subject ->
            update(subject)
        }
    }

    private fun update(subject: SingleSubject<Boolean>) {
        // A stored hash means a catalog was saved on an earlier run, so only a diff against it is
        // requested.
        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (issuesHash != null) {
            // Perform diff request.
            startDiffCatalogUpdate(issuesHash, subject)
        } else {
            // No Saved Hash will perform full request.
            startFullCatalogUpdate(subject)
        }
    }
}
