/*
 * Maps a StorageOption to the paths used for cached issue data. Each builder resolves a root
 * through storageDir, appends a fixed child name, and returns null when there is no root. None of
 * them creates directories. INTERNAL uses the app's filesDir. EXTERNAL uses a subfolder named
 * after the package under sdCardFilesDir, or null when that directory is missing. For example,
 * issueDownloadDir(ctx, INTERNAL, "42") gives filesDir/issues/42.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

internal object DataStorage {
    @JvmStatic
    fun issueDownloadDir(
        context: Context, storageOption: StorageOption,
        issueId: String
    ): File? {
        val dir = issuesCacheDir(context, storageOption)
        return dir?.let { File(it, issueId) }
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? {
        val dir = storageDir(context, storageLocation)
        return dir?.let { File(it, "issues.json") }
    }

    @JvmStatic
    fun issuesCacheDir(
        context: Context, storageOption: StorageOption
    ): File? {
        val dir = storageDir(context, storageOption)
        return dir?.let { File(it, "issues") }
    }

    @JvmStatic
    fun maggioNewsDir(
        context: Context,
        storageOption: StorageOption
    ): File? {
        val dir = storageDir(context, storageOption)
        return dir?.let { File(it, "maggionews2") }
    }

    @JvmStatic
    fun maggioRemoteArticlesDir(
        context: Context,
        storageOption: StorageOption
    ): File? {
        val dir = storageDir(context, storageOption)
        return dir?.let { File(it, "maggionewsremotearticles") }
    }

    @JvmStatic
    fun issuesJsonFile(
        context: Context,
        id: String,
        storageLocation: StorageOption
    ): File? {
        val dir = storageDir(context, storageLocation)
        // The id prefixes the name, so id "abc" gives abc_issues.json, which sits beside the
        // shared issues.json.
        return dir?.let { File(it, "${id}_issues.json") }
    }

    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(
        storageLocation: StorageOption,
        context: Context
    ): Boolean {
        // This is true in exactly the case where storageDir returns null for EXTERNAL.
        return storageLocation == StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null
    }

    private fun storageDir(
        context: Context,
        storageLocation: StorageOption
    ): File? {
        if (storageLocation == StorageOption.INTERNAL) {
            return context.filesDir
        }
        if (storageLocation == StorageOption.EXTERNAL) {
            val externalStorageDir = StorageOption.sdCardFilesDir(context)
            if (externalStorageDir != null) {
                return File(externalStorageDir, context.packageName)
            }
        }
        // Any option other than INTERNAL or EXTERNAL also ends here and gets null.
        return null
    }
}
