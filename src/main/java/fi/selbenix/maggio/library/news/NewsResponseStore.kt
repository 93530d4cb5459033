/*
 * Process-wide in-memory map from feed URL to the last stored feed; setResponse overwrites, and
 * getResponse gives null for unknown URLs.
 */
package fi.selbenix.maggio.library.news

internal object NewsResponseStore {
    private val responses = hashMapOf<String, NewsFeed>()

    fun getResponse(url: String) = responses[url]

    fun setResponse(
        url: String,
        feed: NewsFeed,
    ) {
        responses[url] = feed
    }
}
