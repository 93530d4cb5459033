/*
 * Reads the stored issues JSON on the background executor and stream-parses it into RemoteIssue
 * entries. Each entry is then paired with on-disk state from the issues cache directory, and the
 * resulting MaggioIssue list and any error are handed back on the main executor. The parser
 * callback and the mapping step share a per-call list. A leftover ".bak" file is restored before
 * parsing.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import com.google.gson.stream.JsonReader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

/**
 * Loads issues from the locally stored issues JSON file.
 *
 * This loader uses a streaming JSON parser.
 */
class AllIssuesLoader(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit
) {
    /**
     * Resolved once at construction with the storage option current at that time. In contrast,
     * issuesCacheDir is resolved again on every loadIssues call, so the two can differ if the
     * provider's answer changes.
     */
    private val issuesJsonFile = DataStorage.issuesJsonFile(
        context = context,
        storageLocation = storageLocationProvider(),
    )

    /**
     * Any subdirectory name of the cache dir counts as an on-disk issue guid. A null or missing
     * directory yields an empty list.
     */
    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        }
        return issuesDir.listFiles()
            .filter { it.isDirectory }
            .map { it.name }
    }

    /**
     * Returns only those subdirectories that also contain a marker file named
     * "readyToBePreparedForPresentation".
     */
    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        }
        return issuesDir.listFiles()
            .filter { it.isDirectory && File(it, "readyToBePreparedForPresentation").exists() }
            .map { it.name }
    }

    fun loadIssues(
        result: (List<MaggioIssue>, Exception?) -> Unit,
    ) {
        // A fresh list per call keeps entries from repeated loadIssues calls from mixing. It is
        // filled only by the parser callback during parse.
        val remoteIssues = mutableListOf<RemoteIssue>()

        val parser = object : IssuesJsonStreamParser(IssueResourceSelector.from(context)) {
            override fun onRemoteIssue(reader: JsonReader, issue: RemoteIssue?) {
                // Null entries reported by the parser are dropped rather than mapped.
                if (issue != null) {
                    remoteIssues.add(issue)
                }
            }
        }

        backgroundExecutor.execute {
            val issuesDir = DataStorage.issuesCacheDir(
                context = context,
                storageOption = storageLocationProvider(),
            )
            var parsingError: Exception? = null
            val file = issuesJsonFile

            // A missing file gives an empty list with a null error, unlike a parse failure, which
            // also passes an exception.
            val issues = if (file == null || !file.exists()) {
                emptyList<MaggioIssue>()
            } else {
                // A ".bak" copy, if present, replaces the main file before parsing.
                val backupFile = File(file.path + ".bak")
                val startTime = System.currentTimeMillis()

                val processingResult = try {
                    if (backupFile.exists()) {
                        file.delete()
                        backupFile.renameTo(file)
                    }

                    parser.parse(file.inputStream())

                    // Directories are listed after parsing, and matching is by exact name. For
                    // example, issue guid "abc" is on disk only if a folder named "abc" exists.
                    val onDiskIssueGuids = onDiskIssueGuids(issuesDir)
                    val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(issuesDir)

                    remoteIssues.map { issue ->
                        val downloaded = onDiskIssueGuids.contains(issue.guid)
                        val readyToBePreparedForPresentation = readyToBePreparedForPresentationGuids.contains(issue.guid)

                        val downloadDate = if (downloaded) {
                            val issueDir = File(
                                /* parent = */ issuesDir,
                                /* child = */ issue.guid,
                            )

                            /**
                             * The modification time of the issue directory
                             * is used as the downloadDate.
                             */
                            issueDir.lastModified().let { Date(it) }
                        } else {
                            // Issues that are not downloaded carry no downloadDate.
                            null
                        }

                        MaggioIssue(
                            remoteIssue = issue,
                            isOnDisk = downloaded,
                            isReadyToBePreparedForPresentation = readyToBePreparedForPresentation,
                            downloadDate = downloadDate,
                        )
                    }
                } catch (e: Exception) {
                    // Any exception during restore, parse or mapping discards all issues. The
                    // error handler runs, and an empty list is returned together with the
                    // exception.
                    Log.debug("Error parsing issues: $e")
                    issuesParsingErrorHandler()
                    parsingError = e
                    emptyList<MaggioIssue>()
                }

                val endTime = System.currentTimeMillis()
                Log.debug {
                    // For example, 1500 ms becomes 1.5 seconds. Failed attempts are timed as well.
                    val durationSeconds = (endTime - startTime) / 1000.0
                    "Parsing duration: ${durationSeconds} seconds"
                }
                processingResult
            }

            // The result callback runs exactly once per loadIssues, on the main executor.
            mainExecutor.execute {
                result(issues, parsingError)
            }
        }
    }
}
