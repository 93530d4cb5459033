/*
 * Runs a news search by turning query text into a feed URL, asking a factory for a temporary feed
 * provider for that URL and passing that provider's results to subscribers of contentAvailable.
 * update starts a search and records its URL, onNewsFeedUpdated drops callbacks for any other URL,
 * and refresh reloads only the latest provider.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Each update call replaces the current feed provider; the earlier one keeps this listener, but only
 * results for the current search URL are emitted into the stream.
 */
class SearchNewsInteractor(urlTemplate: String,
                           val id: String?,
) : NewsFeedProvider.NewsFeedUpdateListener {
    data class SearchResult(val feed: NewsFeed?)

    private val urlProvider = SearchFeedURLProvider(urlTemplate)

    /**
     * Read once at construction; if the holder has no factory yet, update never starts a search.
     */
    private val feedProviderFactory: NewsFeedProviderFactory? =
        NewsFeedProviderFactoryHolder.factory
    private var currentSearchResultFeedProvider: NewsFeedProvider? = null
    private var currentSearchUrl: String? = null

    private val skipLayoutSubject = PublishSubject.create<SearchResult>()

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        if (url != currentSearchUrl) {
            return
        }
        // A PublishSubject does not replay, so a subscriber only sees results that arrive after it
        // subscribes.
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    val contentAvailable: Observable<SearchResult> get() {
        return skipLayoutSubject
    }

    fun refresh() {
        // Does nothing until one update call has obtained a provider.
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        val url = urlProvider.getUrl(text)
        // A rejected query leaves the previous search URL and provider current.
        if (url == null) {
            return
        }
        feedProviderFactory?.let {
            val provider = it.getTemporalFeedProvider(url, id)
            if (provider != null) {
                // The URL is recorded before update() runs, so a result the provider delivers
                // during that call already passes the check in onNewsFeedUpdated.
                currentSearchUrl = url
                provider.addListener(this)
                provider.update()
                currentSearchResultFeedProvider = provider
            }
        }
    }
}
