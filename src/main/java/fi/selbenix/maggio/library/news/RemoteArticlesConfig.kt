/*
 * Pairs a base URL for downloading remote articles with a single-article display configuration.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import java.net.URL

data class RemoteArticlesConfig(
    val remoteArticlesDownloadBaseUrl: URL,
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration,
)
