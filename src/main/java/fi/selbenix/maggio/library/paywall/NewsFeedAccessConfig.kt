package fi.selbenix.maggio.library.paywall

/**
 * API configuration related to restrictions in full article access on the news feeds.
 */
data class NewsFeedAccessConfig(val freeFullArticleAccess: Boolean, val accessEntitlements: List<String>?)
