/*
 * Settles the asset pack download deferred from the downloader's boolean result and writes
 * progress to the launch log listener.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import nl.komponents.kovenant.Deferred

internal class DownloadAssetPackResultHandler(
    private val app: MaggioStandaloneApp,
    private val assetPackDownload: Deferred<Unit, Exception>
) : (Boolean) -> Unit {
    override fun invoke(downloaded: Boolean) {
        // On success, the completed step and the log line are reported before the deferred
        // resolves and lets launch continue.
        if (downloaded) {
            app.launchLogListener.onStepCompleted(LaunchCompletedSteps.DOWNLOAD_ASSET_PACK.value)
            app.launchLogListener.onLogChanged("Downloading asset pack, done!")
            assetPackDownload.resolve(Unit)
        } else {
            app.launchLogListener.onLogChanged("Downloading asset pack, failed!")
            Log.error("could not get asset pack")
            // The rejection message is the ASSET_PACK error code, which LaunchFailureHandler later
            // passes to the app launch listener.
            assetPackDownload.reject(Exception(LaunchError.ASSET_PACK.code))
        }
    }
}
