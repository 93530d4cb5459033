/*
 * Describes an ad entry in the news list that Gson fills from JSON. It reports itself to NewsItem
 * consumers as the AD item type.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

class NewsBannerAd (
    @SerializedName("list_layout_style") val listLayoutStyle: String,
    @SerializedName("ad_provider") val adProvider: String,
    @JsonAdapter(RawJsonAdapter::class) @SerializedName("ad_data") val adData: String?,
    @SerializedName("id") val id: UUID,
    ): NewsItem {

    override fun getItemType(): NewsItem.NewsItemType {
        return NewsItem.NewsItemType.AD
    }

    override fun shallowCompare(other: NewsItem): Boolean {
        if (other !is NewsBannerAd) {
            return false
        }

        // Two ads count as the same here when their ad_data matches, so entries with different ids
        // but equal data compare true.
        return adData == other.adData
    }
}
