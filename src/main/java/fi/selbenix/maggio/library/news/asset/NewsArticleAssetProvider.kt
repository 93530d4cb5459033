/*
 * Builds download manifests for a news article's assets and downloads them into an asset
 * directory. The companion's manifestFromArticle turns one asset category of an article into
 * ManifestFile entries. An instance then takes such a manifest, and fetchAssets reports success or
 * failure through a Boolean callback. Downloads start on the CPU executor pool and report through
 * the download delegate, so completion may run on another thread than the caller's.
 */
package fi.selbenix.maggio.library.news.asset

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleAssetType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile

import java.util.concurrent.Executor

class NewsArticleAssetProvider(
    private val manifest: Manifest,
    private val assetDir: String,
    private val fetch: Fetch,
) {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    private fun fetchAssetsForNonEmptyManifest(
        prioritized: Boolean,
        completion: (Boolean) -> Unit,
    ) {
        // The download is started off the calling thread. Progress and per-file callbacks are
        // ignored, so only overall success or failure reaches completion.
        backgroundExecutor.execute {
            fetch.startDownloadingManifest(manifest, assetDir, object : Download.DownloadDelegate {
                override fun onDownloadProgress(download: Download, downloaded: Long, total: Long) {}
                override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {}

                override fun onDownloadSuccess(download: Download) {
                    completion(true)
                }

                override fun onDownloadFail(download: Download, e: Exception) {
                    completion(false)
                }
            },
                prioritized)
        }
    }

    fun fetchAssets(
        prioritized: Boolean,
        completion: (Boolean) -> Unit,
    ) {
        // An empty manifest completes with true synchronously on the caller's thread and never
        // reaches the executor or fetch.
        when (manifest.files.isEmpty()) {
            true -> completion(true)
            false -> {
                fetchAssetsForNonEmptyManifest(prioritized, completion)
            }
        }
    }

    companion object {
        /**
         * Put before the SHA-256 hash of a source URL to form each ManifestFile's third argument,
         * so the same URL always yields the same value.
         */
        const val URL_HASH_PREFIX: String = "urlhash-"

        // ========================================================================================== //

        private fun imageFiles(
            article: NewsArticle,
            size: IntSize,
            scale: Int,
            requiredByHtml: Boolean,
        ): List<ManifestFile> {
            // Photos without a localName are skipped, as are those whose requiredByHtml differs
            // from the requested flag. A null photoGalleries list gives an empty result.
            val result = mutableListOf<ManifestFile>()
            article.photoGalleries?.forEach { photoGallery ->
                photoGallery.forEach { photo ->
                    photo.localName?.let {
                        if (photo.requiredByHtml == requiredByHtml) {
                            // Scalable photos get a URL fitted to size and scale in FIT mode;
                            // others are downloaded from their original URL.
                            val scaledImageUrl = if (photo.canScale) {
                                ScaledImageUrlProvider.scaledImageUrl(
                                    photo.url,
                                    size,
                                    scale,
                                    ScaledImageUrlProvider.ScaledImageMode.FIT)
                            } else {
                                photo.url
                            }

                            // The hash comes from the original photo.url, not scaledImageUrl, so
                            // this value does not change with screen size or scale.
                            result.add(ManifestFile(scaledImageUrl,
                                it,
                                URL_HASH_PREFIX + Helpers.sha256Hash(photo.url),
                                -1,
                                0))
                        }
                    }
                }
            }
            return result
        }

        private fun nonImageFiles(
            article: NewsArticle,
        ): List<ManifestFile> {
            val result = mutableListOf<ManifestFile>()
            // Each asset maps to one entry with no filtering or scaling, and a null assets list
            // gives an empty result.
            article.assets?.forEach { asset ->
                result.add(ManifestFile(asset.url,
                    asset.localName,
                    URL_HASH_PREFIX + Helpers.sha256Hash(asset.url),
                    -1,
                    0))
            }
            return result
        }

        fun manifestFromArticle(
            article: NewsArticle,
            assetType: NewsArticleAssetType,
            screenSize: IntSize,
            scale: Int,
        ): Manifest {
            val manifestFiles = mutableListOf<ManifestFile>()

            // Each type selects a separate group. ASSETS takes the non-image assets and ignores
            // screenSize and scale. The two photo types split gallery photos by requiredByHtml.
            // For example, a named photo with requiredByHtml true lands only under
            // PHOTOS_REQUIRED_BY_HTML.
            when (assetType) {
                NewsArticleAssetType.ASSETS -> {
                    manifestFiles.addAll(nonImageFiles(
                        article
                    ))
                }

                NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> {
                    manifestFiles.addAll(imageFiles(
                        article,
                        screenSize,
                        scale,
                        true
                    ))
                }

                NewsArticleAssetType.GALLERY_PHOTOS -> {
                    manifestFiles.addAll(imageFiles(
                        article,
                        screenSize,
                        scale,
                        false
                    ))
                }
            }
            // The manifest may be empty, which fetchAssets treats as immediate success.
            return Manifest(manifestFiles)
        }

        // ========================================================================================== //
    }
}
