/*
 * Downloads an asset pack manifest and its assets under baseDir and reports the result as an
 * AssetPack. requestAssetPack stores the completion, then on the file-system executor creates the
 * assets folder and starts the manifest download with this object as delegate. The fetch library
 * later calls onDownloadSuccess or onDownloadFail, and each one clears download and posts the
 * completion through callbackQueue. The manifest file and the assets folder are both named from
 * the same safe path component of manifestUrl.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download

import java.io.File
import java.util.concurrent.Executor

/**
 * When provided with a valid URL to an asset pack manifest, this class encapsulates the process of
 * downloading the manifest and its assets and returning the result as an [AssetPack].
 */
internal class AssetPackRequest(private val manifestUrl: String,
                                private val baseDir: String,
                                private val fetch: Fetch,
                                private val displayDpiScale: Float,
                                private val drawableTargetDensity: DisplayMetrics) : Download.DownloadDelegate {

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }

    /**
     * Kept so that the later delegate callbacks can reach it; a second requestAssetPack call
     * replaces the first completion.
     */
    private var completion: ((AssetPack?, Boolean) -> Unit)? = null
    private var download: Download? = null
    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()

    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    fun requestAssetPack(completion: (AssetPack?, Boolean) -> Unit) {
        this.completion = completion

        // Make sure target directory exists. Do this on background thread.
        backgroundExecutor.execute {
            val manifestPath = manifesFilePath()
            val assetPackFolderPath = assetsDirPath()
            val assetsDir = File(assetPackFolderPath)
            if (!assetsDir.exists() && !assetsDir.mkdirs()) {
                // This failure is reported directly on the background executor thread, not through
                // callbackQueue as the delegate callbacks are.
                this.completion?.invoke(null, false)
                return@execute
            }
            download = fetch.startDownloadingManifest(manifestUrl, manifestPath, assetPackFolderPath, this)
        }
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The pack delivers async drawables on the UI thread and loads them on the same
        // file-system executor.
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale, UiThreadExecutor, backgroundExecutor)
        callbackQueue.post {
            this@AssetPackRequest.completion?.invoke(assetPack, true)
        }
    }

    override fun onDownloadFail(download: Download, error: Exception?) {
        this.download = null
        callbackQueue.post {
            this@AssetPackRequest.completion?.invoke(null, false)
        }
    }

    override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {}
    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {}

    private fun manifesFilePath(): String {
        val manifestDownloadName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        return File(baseDir, manifestDownloadName).absolutePath
    }

    private fun assetsDirPath(): String {
        // The "-assets" suffix keeps the folder name apart from the manifest file, which sits in
        // the same baseDir.
        val assetPackDirFolderName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
        return File(baseDir, assetPackDirFolderName).absolutePath
    }
}
