/*
 * Finds a news article by uuid across the feeds of the given tabs, then falls back to the last
 * remotely downloaded article. Tabs are searched in array order, skipping those without a feed url
 * or without a provider from the factory. Only each provider's last successful update is scanned.
 * configuredInstance is a shared slot, and callers set latestRemoteArticleDownloaded.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import java.util.UUID

class NewsArticlesTracker(
    private val tabConfigurations: Array<TabConfiguration>
) {
    companion object {
        var configuredInstance: NewsArticlesTracker? = null
    }

    var latestRemoteArticleDownloaded: NewsArticle? = null

    private val newsFeedProviderFactoryHolder: NewsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    fun findArticle(uuid: UUID?): ArticleSearchResult? {
        // A null uuid returns null without any search.
        if (uuid == null) return null

        tabConfigurations
            .mapNotNull { config ->
                config.newsFeedConfig?.url?.let { url -> Pair(url, config) }
            }
            .mapNotNull { (url, tabConfig) ->
                newsFeedProviderFactoryHolder.factory
                    ?.getNewsFeedProvider(url, tabConfig.newsFeedConfig?.mergeConfig)
                    ?.let { provider -> Pair(provider, tabConfig) }
            }
            .forEach { (provider, tabConfig) ->
                provider.lastSuccessfulUpdate?.articles?.forEach { article ->
                    if (article.uuid() == uuid) {
                        // The first match wins, so a uuid that appears in two tabs resolves to the
                        // earlier tab.
                        return ArticleSearchResult(article, tabConfig)
                    }
                }
            }

        latestRemoteArticleDownloaded?.let { article ->
            if (article.uuid() == uuid) {
                // A null tab configuration marks a result that came from a remote download rather
                // than a tab feed.
                return ArticleSearchResult(article, null)
            }
        }

        return null
    }
}
