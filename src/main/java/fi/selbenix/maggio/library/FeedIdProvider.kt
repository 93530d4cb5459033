/*
 * Returns the identifier of the first tab whose news feed URL matches, or null otherwise.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

internal class FeedIdProvider(private val tabConfigs: Array<TabConfiguration>?): (String) -> String? {
    override fun invoke(url: String): String? {
        return tabConfigs?.find { it.newsFeedConfig?.url == url }?.identifier
    }
}
