/*
 * Returns the news feed URL of the first tab with the given identifier, or null otherwise.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration

internal class FeedUrlProvider(private val tabConfigs: Array<TabConfiguration>?): (String) -> String? {
    override fun invoke(id: String): String? {
        return tabConfigs?.find { it.identifier == id }?.newsFeedConfig?.url
    }
}
