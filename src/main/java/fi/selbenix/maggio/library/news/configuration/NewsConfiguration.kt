/*
 * Wraps the news list settings read from the news_list_config JSON key.
 */
package fi.selbenix.maggio.library.news.configuration

import com.google.gson.annotations.SerializedName

data class NewsConfiguration (
    @SerializedName("news_list_config") val listConfiguration: NewsListConfiguration
)
