/*
 * Adapts the downloader's callback API for callers. One method returns a Kovenant promise, and the
 * other passes the completion through unchanged. Both delegate to fetchAssetsForArticle with the
 * given priority.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

public class NewsFeedAssetsDownloadCoordinator(
    private val newsFeedAssetDownloader: NewsFeedAssetDownloader
) {
    public fun downloadArticleAssets(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        prioritized: Boolean
    ): Promise<Unit, Exception> {
        // The promise resolves with Unit on success and rejects with a generic Exception on
        // failure. It is settled on the downloader's main-thread executor.
        val deferred = deferred<Unit, Exception>()
        newsFeedAssetDownloader.fetchAssetsForArticle(
            forArticle = article,
            forAssetType = assetType,
            prioritized,
            completion = {
                if (it) {
                    deferred.resolve(Unit)
                } else {
                    deferred.reject(Exception("Asset download failed"))
                }
            }
        )
        return deferred.promise
    }

    public fun downloadAssetsForArticle(
        article: NewsArticle,
        assetType: NewsArticleAssetType,
        prioritized: Boolean,
        completion: (success: Boolean) -> Unit
    ) {
        newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, prioritized, completion)
    }
}
