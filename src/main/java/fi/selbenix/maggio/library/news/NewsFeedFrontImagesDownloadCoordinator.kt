/*
 * Picks the image size for a batch of front-image downloads from the network state, then delegates
 * the download to NewsFeedFrontImagesDownloader. On Wi-Fi it asks the size calculator for each
 * article's maximum front-image size; otherwise it asks for the current size. The chosen
 * calculator call is passed as the per-article size function, and allowPixelMatching is forwarded
 * unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.networking.NetworkStateProvider

import nl.komponents.kovenant.Promise

class NewsFeedFrontImagesDownloadCoordinator(
    private val frontImagesDownloader: NewsFeedFrontImagesDownloader,
    private val networkStateProvider: NetworkStateProvider,
    private val newsFeedFrontImagesSizeCalculator: NewsFeedFrontImagesSizeCalculator,
    private val allowPixelMatching: Boolean
) {

    fun downloadFrontImages(articles: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {

        // Network state is read once per call, so every article in the batch gets the same kind of
        // size.
        return if (networkStateProvider.isWifiAvailable()) {
            downloadMaxSizeImages(articles, prioritized)
        } else {
            downloadCurrentSizeImages(articles, prioritized)
        }

    }

    private fun downloadCurrentSizeImages(articles: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {

        return frontImagesDownloader.downloadImages(articles, prioritized) {
            newsFeedFrontImagesSizeCalculator.currentSizeForFrontImage(it, allowPixelMatching)
        }

    }

    private fun downloadMaxSizeImages(articles: Array<NewsArticle>, prioritized: Boolean): Promise<Unit, Exception> {

        return frontImagesDownloader.downloadImages(articles, prioritized) {
            newsFeedFrontImagesSizeCalculator.maxSizeForFrontImage(it, allowPixelMatching)
        }

    }

}
