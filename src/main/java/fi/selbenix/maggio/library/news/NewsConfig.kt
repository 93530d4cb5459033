/*
 * Holds news settings as an immutable value: an optional remote articles config, entitlements and
 * two script strings, plus a required default offline download mode.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

public data class NewsConfig(
    public val remoteArticlesConfig: RemoteArticlesConfig?,
    public val defaultOfflineDownloadMode: NewsOfflineDownloadMode,
    public val articlesLinkIdExtractorJs: String?,
    public val feedFilterFunctionJs: String?,
    public val accessEntitlements: List<String>?
)
