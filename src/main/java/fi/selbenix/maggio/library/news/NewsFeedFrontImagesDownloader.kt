/*
 * Builds a download manifest of scaled front-image URLs for a batch of articles and hands it to
 * Fetch, working on the CPU executor rather than the calling thread. Each downloaded file is
 * reported to the store through newImageAvailable, which is how registered image loaders learn
 * about it. The returned promise resolves when the manifest download succeeds or the manifest is
 * empty, and rejects on failure. Once startDownloadingManifest returns, or the manifest is empty,
 * or building it throws, the store purges the feed's images against the given articles.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Mutable
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.richiefetch.download.Download
import fi.selbenix.richiefetch.manifest.Manifest
import fi.selbenix.richiefetch.manifest.ManifestFile

import java.util.concurrent.Executor

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedFrontImagesDownloader(
        private val feedUrl: String,
        private val imagesStore: NewsFeedFrontImagesStore,
        private val fetch: Fetch,
        private val screenScale: Int,
        private val imagePathProvider: (langcode: String) -> String
) {

    /**
     * The SHA-256 of the scaled URL, with this prefix, forms each manifest file's digest.
     */
    private val URL_HASH_PREFIX = "urlhash-"
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    fun downloadImages(articles: Array<NewsArticle>, prioritized: Boolean, imageSizeProvider: (NewsArticle) -> IntSize): Promise<Unit, Exception> {
        val imagesDownload = deferred<Unit, Exception>()

        backgroundExecutor.execute {

            try {
            val manifest = manifestFromArticles(articles, imageSizeProvider)
            if (manifest.getFiles().isNotEmpty()) {
                fetch.startDownloadingManifest(
                        manifest,
                        imagesStore.feedPath(feedUrl),
                        object : Download.DownloadDelegate {
                            override fun onDownloadSuccess(download: Download) {
                                imagesDownload.resolve(Unit)
                            }

                            override fun onDownloadFail(download: Download, e: Exception?) {
                                // A null exception from Fetch is replaced, so the promise always
                                // rejects with a non-null Exception.
                                imagesDownload.reject(e ?: Exception("Could not download section front images"))
                            }

                            override fun onDownloadProgress(download: Download, bytesDownloaded: Long, bytesTotal: Long) {

                            }

                            override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
                                // The relative path from Fetch is turned back into the store's
                                // image path, which loaders compare against their
                                // requestedImagePath.
                                imagesStore.newImageAvailable(imagesStore.imagePathFromStoredPath(fileRelativePath))
                            }
                        },
                        prioritized
                )
            } else {
                imagesDownload.resolve(Unit)
            }
            } catch (e: Exception) {
                // Avoids settling a promise that a delegate callback has already resolved or
                // rejected.
                if (!imagesDownload.promise.isDone()) {
                    imagesDownload.reject(e)
                }
            }

            // Sits outside the try, so it runs in every case, and it may run before the download
            // itself finishes.
            imagesStore.purgeImagesFromFeed(feedUrl, articles)
        }

        return imagesDownload.promise
    }

    private fun manifestFromArticles(articles: Array<NewsArticle>,
                                     imageSizeProvider: (NewsArticle) -> IntSize
    ): Manifest {
        val files = ArrayList<ManifestFile>()

        for (article in articles) {
            val imgUrl = article.getListImageUrl()
            if (imgUrl == null || imgUrl.isEmpty()) {
                continue
            }

            var targetSize = imageSizeProvider.invoke(article)
            // An article whose size provider gives zero width or height gets no manifest entry and
            // is not downloaded.
            if (targetSize.width == 0 || targetSize.height == 0) {
                continue
            }

            // If a stored image is available for this size, use its size instead.
            val currentImageSize = Mutable<IntSize>()
            val articleImageFile = imagePathProvider.invoke(article.uuid().toString())
            if (imagesStore.imageAvailableForSize(articleImageFile, targetSize, currentImageSize)) {
                // The stored size then drives both the scaled URL and the saved file name, so they
                // match the existing file.
                targetSize = currentImageSize.getValue()
            }

            val scaledImageUrl = ScaledImageUrlProvider.scaledImageUrl(
                imgUrl,
                targetSize,
                screenScale,
                ScaledImageUrlProvider.ScaledImageMode.CROP,
                article.thumbnailCrop?.centerX,
                article.thumbnailCrop?.centerY
            )

            // The store derives the saved name from the uuid and the same targetSize used for the
            // URL.
            val savedImageFileName = imagesStore.appendSizeInformationToFileName(
                article.uuid().toString(),
                targetSize
            )
            val urlDigest = URL_HASH_PREFIX + Helpers.sha256Hash(scaledImageUrl)

            files.add(ManifestFile(scaledImageUrl, savedImageFileName, urlDigest, -1L, 0))
        }

        return Manifest(files)
    }
}
