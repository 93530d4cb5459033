/*
 * Measures the disk space taken by downloaded editions. Each query runs on the background executor
 * and resolves the issues cache directory for the storage option current at call time. It sums the
 * file sizes there with Helpers.getFolderSize and hands the result to the callback through the
 * main thread executor. Whenever no cache directory or no matching edition directory is found, the
 * callback receives 0 rather than an error.
 */
package fi.selbenix.editions.internal

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage

import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor) : EditionsDiskUsageProvider {

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            DataStorage.issuesCacheDir(context, storageLocationProvider())?.let { directory ->
                val totalSize = Helpers.getFolderSize(directory)

                mainThreadExecutor.execute {
                    callback(totalSize)
                }
            } ?: run {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            DataStorage.issuesCacheDir(context, storageLocationProvider())?.let { directory ->
                val expectedEditionPath = editionId.toString()
                // An edition directory matches when its absolute path contains the UUID's string
                // form anywhere, not just as the final name; if several match, the first one in
                // listing order is measured.
                val editionPath: String? = onDiskEditionPaths(directory).find { it.contains(expectedEditionPath) }

                if (editionPath != null) {
                    val editionSize = Helpers.getFolderSize(File(editionPath))
                    mainThreadExecutor.execute {
                        callback(editionSize)
                    }
                } else {
                    mainThreadExecutor.execute {
                        callback(0)
                    }
                }
            } ?: run {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }

    // Absolute paths of the edition subdirectories inside the issues cache directory.
    private fun onDiskEditionPaths(directory: File?): List<String> {
        return if (directory != null && directory.exists()) {
            // Only subdirectories count, so plain files lying directly in the cache directory are
            // never matched to an edition.
            directory.listFiles().filter{ it.isDirectory }.map { it.absolutePath }
        } else {
            emptyList()
        }
    }

}
