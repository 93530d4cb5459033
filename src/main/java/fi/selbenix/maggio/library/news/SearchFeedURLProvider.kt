/*
 * Builds a search feed URL by substituting an encoded query into a template.
 */
package fi.selbenix.maggio.library.news

import java.net.URLEncoder

class SearchFeedURLProvider(private val urlTemplate: String) {
    fun getUrl(queryContent: String): String {
        // Form encoding turns spaces into '+', so "a b" becomes "a+b".
        val queryEncoded = URLEncoder.encode(queryContent, "utf-8")
        // Replaces every {{query}} occurrence, and a template without one is returned unchanged.
        return urlTemplate.replace("{{query}}", queryEncoded)
    }
}
