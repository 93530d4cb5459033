package fi.selbenix.maggio.library.assetpacks

import android.content.Context

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

/**
 * Moves the asset pack folder from the old location in the cache directory to the files directory,
 * if the old folder exists.
 */
fun migrateAssetPackDataIfNeeded(context: Context): Promise<Unit, Exception> {
    val promise = deferred<Unit, Exception>()
    
    // The move runs on the file system executor; the promise always resolves and never rejects.
    ExecutorPool.fsExecutor.execute {
        val oldAssetPackFolder = AssetPackDownloader.oldAssetPackRootFolder(context)
        if (!oldAssetPackFolder.exists()) {
            promise.resolve(Unit) //Nothing to migrate
            return@execute
        }

        val assetPackFolder = AssetPackDownloader.assetPackRootFolder(context)

        // Try rename first
        val renamed = oldAssetPackFolder.renameTo(assetPackFolder)
        // renameTo can fail, for example across file systems or when the target already exists;
        // copying and deleting then performs the move.
        if (!renamed) {
            // Fall back to copying and deleting the old folder
            Helpers.copyDirectory(oldAssetPackFolder, assetPackFolder)
            Helpers.deleteDirectory(oldAssetPackFolder)
        }

        promise.resolve(Unit)
    }
    
    return promise.promise
}
