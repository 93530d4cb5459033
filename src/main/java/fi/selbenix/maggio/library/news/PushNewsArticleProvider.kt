/*
 * Finds a news article by its publisher item id, first in the feeds already held, then by updating
 * every tab's feed and searching again after each update. The callback gets the article with its
 * feed configuration, or two nulls once every updated feed has come back without it. If no feed
 * provider is produced, the callback is never called.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

class PushNewsArticleProvider(private val tabConfigurations: Array<TabConfiguration>) {

    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder

    private var newsArticleProvider: NewsFullArticlesFeedProvider

    init {
        newsArticleProvider = NewsFullArticlesFeedProvider(tabConfigurations)
    }

    fun findArticleForPublisherItemId(id: String, callback: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        val result = newsArticleProvider.articleForPublisherItemId(id)
        if (result != null) {
            callback(result.first, result.second)
        } else {
            updateFeeds(id, callback)
        }

    }

    private fun updateFeeds(id: String, function: (NewsArticle?, NewsFeedClientConfiguration?) -> Unit) {
        var found = false
        val configurations = ArrayList<NewsFeedClientConfiguration>()
        for (configurationForTab in tabConfigurations) {
            configurationForTab.newsFeedConfig?.let {
                configurations.add(it)
            }
        }
        val newsFeedProviders = configurations.map {
            newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(it)
        }.mapNotNull { it }.toList()

        // Each provider starts as not updated. For example, with three providers and no match, the
        // first two updates leave one false value, so only the third update reports the failure.
        val updateStatus = mutableMapOf(*newsFeedProviders.map { Pair(it, false) }.toList().toTypedArray())

        for (newsFeedProvider in newsFeedProviders) {
            newsFeedProvider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(clientBaseUrl: String, feed: NewsFeed?) {
                    // The listener removes itself, so a later update of the same provider does not
                    // run the search again.
                    newsFeedProvider.removeListener(this)
                    updateStatus[newsFeedProvider] = true
                    // Once a match has been reported, any remaining updates only record their
                    // status.
                    if (found) return

                    // The lookup is rebuilt from the tab configurations, so it sees the feed data
                    // that has just been updated.
                    newsArticleProvider = NewsFullArticlesFeedProvider(tabConfigurations)
                    val result = newsArticleProvider.articleForPublisherItemId(id)
                    if (result != null) {
                        function(result.first, result.second)
                        found = true
                    } else if (!updateStatus.values.contains(false)) {
                        // only send fail when all the feeds have been checked and no article was found
                        function(null, null)
                    }
                }
            })
            // The listener is added before update() starts, so even an update that reports back at
            // once is seen.
            newsFeedProvider.update()
        }
    }
}
