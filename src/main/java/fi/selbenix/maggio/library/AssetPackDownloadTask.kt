/*
 * Starts an asset pack download for the app and hands the boolean outcome to
 * DownloadAssetPackResultHandler, which settles the given deferred.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import nl.komponents.kovenant.Deferred

internal class AssetPackDownloadTask(
    private val app: MaggioStandaloneApp,
    private val assetPackDownload: Deferred<Unit, Exception>
) : () -> Unit {
    override fun invoke() {
        val downloader: AssetPackDownloader = app.assetPackDownloader
        // If the user profile has no appConfig, the safe call passes a null manifest URL to the
        // downloader.
        downloader.downloadAssetPack(
            app.application,
            app.userProfile.appConfig?.assetPackManifestUrl,
            DownloadAssetPackResultHandler(app, assetPackDownload)
        )
    }
}
