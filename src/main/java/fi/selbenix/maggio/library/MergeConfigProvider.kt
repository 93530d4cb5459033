/*
 * Finds the news feed merge configuration for the tab with the given identifier. A missing tab
 * list, tab or feed config gives null.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

internal class MergeConfigProvider(private val tabConfigs: Array<TabConfiguration>?): (String) -> NewsFeedMergeConfiguration? {
    override fun invoke(id: String): NewsFeedMergeConfiguration? {
        return tabConfigs?.find { it.identifier == id }?.newsFeedConfig?.mergeConfig
    }
}
