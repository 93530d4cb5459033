/*
 * Holds a front-images download coordinator and an assets download coordinator together, so both
 * can be passed around as one object.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedAssetsDownloadCoordinator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesDownloadCoordinator

class LocalNewsContentDownloaderCoordinator(
    val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator,
    val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator
)
