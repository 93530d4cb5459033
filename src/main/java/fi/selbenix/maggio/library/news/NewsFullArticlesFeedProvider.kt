/*
 * Gathers the last successful update of each news feed configured on the active tabs and serves
 * them as one article list, a table of contents, and lookups by article UUID. The constructor
 * records feed URLs in tab order and captures each feed once. Every later lookup reads only those
 * captured feeds. UUID lookups scan the feeds to find the owning URL, then map it back to its tab
 * configuration or its feed provider. The articles and sections lists are built lazily on first
 * access, and building articles writes each tab's access config into its article objects.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.layouts.createDefaultSectionsFromItems
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import java.util.HashMap
import java.util.UUID

/**
 * Returning true hides an article from articles and sections; the constructor default hides
 * nothing.
 */
private typealias ExcludeArticlePolicy = (article: NewsArticle) -> Boolean

internal class NewsFullArticlesFeedProvider(
    activeTabs: Array<TabConfiguration>,
    private val excludeArticlePolicy: ExcludeArticlePolicy = { false }
) : NewsFullArticlesProvider {
    // Tab order fixes the order of articles and sections. A URL used by two tabs is listed twice,
    // while the lookup keeps the later tab.
    private var activeFeedUrls: List<String> = emptyList()
    private var tabConfigurationsLookup = HashMap<String, TabConfiguration>()
    // Holds only feeds that had a successful update, so a URL can be active and still have no
    // entry here.
    private var currentFeeds = HashMap<String, NewsFeed>()

    init {
        val activeFeedUrls = mutableListOf<String>()
        activeTabs.forEach { tabConfiguration ->
            val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return@forEach

            val feedUrl = newsFeedConfig.url

            activeFeedUrls.add(feedUrl)
            tabConfigurationsLookup[feedUrl] = tabConfiguration
        }
        this.activeFeedUrls = activeFeedUrls

        activeFeedUrls.forEach { feedUrl ->
            val tabConfiguration = tabConfigurationsLookup[feedUrl]
            val mergeConfig = tabConfiguration?.newsFeedConfig?.mergeConfig

            // If no factory is set or no provider is returned, the feed is left out instead of
            // failing.
            val feed = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedUrl, mergeConfig)?.lastSuccessfulUpdate

            if (feed != null) {
                currentFeeds[feedUrl] = feed
            }
        }
    }

    // Goes through feedUrlForArticle, so it throws IllegalStateException when no captured feed
    // holds the UUID.
    private fun feedForArticle(uuid: UUID): NewsFeed {
        val error = IllegalStateException("article not found")
        val feedUrl = feedUrlForArticle(uuid)

        return currentFeeds[feedUrl] ?: throw error
    }

    // Returns null as soon as a provider can't be obtained for a feed being scanned, and throws if
    // no captured feed contains the UUID.
    private fun feedProviderForArticle(uuid: UUID): NewsFeedProvider? {
        val error = IllegalStateException("article not found")

        for (feedUrl in currentFeeds.keys) {
            val tabConfiguration = tabConfigurationsLookup[feedUrl]
            val newsProvider = NewsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedUrl, tabConfiguration?.newsFeedConfig?.mergeConfig)
                ?: return null
            val feed = currentFeeds[feedUrl]
            val articles = feed?.articles ?: emptyArray()

             for (article in articles) {
                 if (uuid == article.uuid()) {
                     return newsProvider
                 }
            }
        }

        throw error
    }

    // Returns the first captured feed URL whose articles contain the UUID, otherwise throws
    // IllegalStateException.
    private fun feedUrlForArticle(uuid: UUID): String {
        val error = IllegalStateException("article not found")

        for (feedUrl in currentFeeds.keys) {
            val feed = currentFeeds[feedUrl]
            val articles = feed?.articles ?: emptyArray()

            for (article in articles) {
                if (uuid == article.uuid()) {
                    return feedUrl
                }
            }
        }

        throw error
    }

    // Feeds are tried in tab order; a feed with no articles or no match moves the search on to the
    // next feed.
    private fun firstArticleMatching(predicate: (NewsArticle) -> Boolean): NewsArticle? {
        for (url in activeFeedUrls) {
            val currentFeed = currentFeeds[url] ?: continue
            return currentFeed.articles?.firstOrNull() { predicate(it) } ?: continue
        }

        return null
    }

    // Each feed's articles are tagged with their tab's access config before the exclude policy
    // runs, so hidden articles are tagged too. Free access defaults to false when the tab has no
    // config.
    override val articles: List<NewsArticle> by lazy {
        val allArticles: MutableList<NewsArticle> = mutableListOf()

        for (feedUrl in activeFeedUrls) {
            val tabConfig = tabConfigurationsLookup[feedUrl]
            val feed = currentFeeds[feedUrl]
            val categoryArticles = feed?.articles ?: emptyArray()
            injectNewsFeedAccessConfig(
                categoryArticles,
                NewsFeedAccessConfig(
                    tabConfig?.newsFeedConfig?.freeFullArticleAccess ?: false,
                    tabConfig?.newsFeedConfig?.accessEntitlementsList
                )
            )
            allArticles += categoryArticles.toList()
        }

        allArticles.filterNot { excludeArticlePolicy(it) }
    }

    // Builds a level 0 entry for each non-empty feed and a level 1 entry for each titled section,
    // with one-based page numbers that count one page per visible article across feeds. Example:
    // feed A has sections of 3 and 2 articles, so tab A and its sections start at pages 1 and 4,
    // and the next feed's tab starts at 6.
    override val sections: List<TocViewEntry> by lazy {
        val entries: MutableList<TocViewEntry> = mutableListOf()
        var startingPageNumber = 0

        for (feedUrl in activeFeedUrls) {
            val feed = currentFeeds[feedUrl]
            val articles = feed?.articles?.toList()?. filterNot { excludeArticlePolicy(it) }
            val categorySections = createDefaultSectionsFromItems(articles)
            if (articles != null && articles.isNotEmpty()) {
                val tabConfig = tabConfigurationsLookup[feedUrl]
                entries.add(TocViewEntry(tabConfig?.name ?: "", 0, startingPageNumber + 1))

                categorySections?.let {
                    it.forEach { section ->
                        if (section.title.isNotEmpty()) {
                            entries.add(TocViewEntry(section.title, 1, startingPageNumber + 1))
                        }
                        // Untitled sections still advance the count, so later page numbers stay
                        // aligned.
                        startingPageNumber += section.articles.size
                    }
                }
            }
            else {
                startingPageNumber += articles?.size ?: 0
            }
        }

        entries
    }

    // Returns the first article in tab order with a matching publisher analytics ID, paired with
    // its tab's feed config. Feeds whose tab has no config are skipped.
    fun articleForPublisherItemId(id: String): Pair<NewsArticle, NewsFeedClientConfiguration>? {
        for (url in activeFeedUrls) {
            val currentFeed = currentFeeds[url] ?: continue
            val publisher = currentFeed.articles?.firstOrNull() { it.publisherAnalyticsId() == id } ?: continue
            val newsConfig =  tabConfigurationsLookup[url]?.newsFeedConfig ?: continue

            return Pair(publisher, newsConfig)
        }

        return null
    }

    // Reads the raw feeds, so articles hidden by the exclude policy can still be found here.
    override fun articleForUuid(uuid: UUID): NewsArticle? {
        return firstArticleMatching { it.uuid() == uuid }
    }

    // Throws if the UUID is in no captured feed. The CSS comes from that feed's own configuration.
    override fun articleContentProviderForArticle(articleUuid: UUID): NewsArticleContentProvider? {
        val provider = feedProviderForArticle(articleUuid)?.let {
            NewsFeedArticleContentProvider(it).apply {
                cssForFullHtmlContent = feedForArticle(articleUuid).configuration?.cssForFullHtmlContent
            }
        }

        return provider
    }

    override fun feedAssetDirForArticle(articleUuid: UUID): FeedAssetDir? {
        return feedProviderForArticle(articleUuid)?.assetDir
    }

    // Throws IllegalStateException when the article belongs to no captured feed.
    override fun tabIdForArticle(article: NewsArticle): String? {
        return tabConfigurationsLookup[feedUrlForArticle(article.uuid())]?.identifier
    }

    // Mutates the article objects in place, so every holder of the same instances sees the new
    // config.
    private fun injectNewsFeedAccessConfig(articles: Array<NewsArticle>, feedAccessConfig: NewsFeedAccessConfig) {
        articles.forEach { it.newsFeedAccessConfig = feedAccessConfig }
    }
}
