/*
 * Updates several issue feeds, one per URL, and merges their saved issue lists into one JSON file.
 * update starts a SingleListProvider per URL and waits for all of them with zip, then decides
 * whether the merged file must be rebuilt. consolidateEditionsFeed runs on the background
 * executor, reads each feed's own file, collects their "issues" arrays and writes {"issues":
 * [...]} to the merged file. The merged etag kept in issuesEtagStore is the per-feed etags joined
 * by "_", so a new etag on any feed forces a rebuild.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (String) -> File?
) : EditionsProvider {

    /**
     * Completes only once the merged file is saved; any exception, including a missing destination
     * file, becomes the error. Feeds whose file factory or loader returns null are skipped, but a
     * loaded feed without an "issues" array throws and fails the whole merge.
     */
    private fun consolidateEditionsFeed(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        backgroundExecutor.execute(Runnable {
            try {
                val issues = JSONArray()
                urlList
                    .map {
                        urlToId(it)
                    }
                    .forEach { feedId ->
                        issuesOrgJsonFileFactory.invoke(feedId)?.also { file ->
                            Helpers.loadJsonObject(file)?.also { json ->
                                val singleFeedIssues = json.getJSONArray("issues")
                                issues.append(singleFeedIssues)
                            }
                        }
                    }

                val mergedJson = JSONObject().apply {
                    put("issues", issues)
                }

                val destinationFile =
                    issuesJsonFileFactory.invoke() ?: throw Exception("Unable to access issues json file")

                if (Helpers.saveStringToDisk(destinationFile, mergedJson.toString())) {
                    subject.onSuccess(Unit)
                } else {
                    subject.onError(Exception("Unable to save merged issues to json file"))
                }
            } catch (e: Exception) {
                subject.onError(e)
            }
        })
        return subject
    }


    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()

        val lists = urlList
            .map {
                SingleListProvider(it, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, issuesOrgJsonFileFactory)
            }
            .map {
                it.update()
            }

        Single.zip (lists) {
            // Each feed's result tells whether its list changed; zip hands them over as Object[].
            val updates = it.filterIsInstance<Boolean>()
            val feedIds = urlList.map(::urlToId)
            val etagForMerged = feedIds
                .mapNotNull {
                    issuesEtagStore.etagForFeedId(it)
                }
                .joinToString("_")
            // Rebuild when any feed changed, when the stored merged etag differs from the joined
            // one, or when none is stored. Example: feed etags "a" and "b" give "a_b". Feeds with
            // no etag are left out of the join.
            if (updates.contains(true) || issuesEtagStore.etag != etagForMerged || issuesEtagStore.etag.isNullOrEmpty()) {
                val consolidation = consolidateEditionsFeed().success {
                    issuesEtagStore.etag = etagForMerged
                    subject.onSuccess(true)
                }

                consolidation.error {
                    // Clearing the etag on failure makes the next update rebuild even if no feed
                    // changed.
                    issuesEtagStore.etag = null
                    subject.onError(it)
                }
            } else {
                subject.onSuccess(false)
            }
        }.error {
            subject.onError(it)
        }
        return subject
    }
}
