/*
 * Holds one news feed's client settings, filled from JSON through the Gson field names and passed
 * between Android components as a Parcelable. A Parcel carries no field names, so the secondary
 * constructor must read the nine values in exactly the order writeToParcel writes them. CREATOR
 * connects the two for the platform. The nested merge, display and list settings are written and
 * read as their own Parcelables.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("free_full_article_access") val _freeFullArticleAccess: Boolean?,
    @SerializedName("embedded_title") val embeddedTitle: String?,
    @SerializedName("section_id_filter") val sectionIdFilter: String?,
    @SerializedName("ad_slot_identifier") val adSlotIdentifier: String?,
    @SerializedName("merge") val mergeConfig: NewsFeedMergeConfiguration?,
    var accessEntitlementsList: List<String>?,
    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
    var listConfiguration: NewsListConfiguration? = null
) : Parcelable {
    /**
     * Treats a flag missing from the JSON as false, so callers never see null.
     */
    val freeFullArticleAccess: Boolean
        get() = _freeFullArticleAccess ?: false

    /**
     * Mirrors writeToParcel step by step; url must have been written non-null, otherwise the !!
     * throws here.
     */
    constructor(parcelIn: Parcel) : this(
        url = parcelIn.readString()!!,
        _freeFullArticleAccess = parcelIn.readValue(Boolean::class.java.classLoader) as? Boolean,
        embeddedTitle = parcelIn.readString(),
        sectionIdFilter = parcelIn.readString(),
        adSlotIdentifier = parcelIn.readString(),
        mergeConfig = parcelIn.readParcelable<NewsFeedMergeConfiguration>(NewsFeedMergeConfiguration::class.java.classLoader),
        accessEntitlementsList = parcelIn.createStringArrayList(),
        articlesDisplayConfiguration = parcelIn.readParcelable(NewsArticlesDisplayConfiguration::class.java.classLoader),
        listConfiguration = parcelIn.readParcelable(NewsListConfiguration::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // Writes the defaulted getter, not the raw field, so an absent flag comes back as false
        // rather than null after a round trip.
        parcel.writeValue(freeFullArticleAccess)
        parcel.writeString(embeddedTitle)
        parcel.writeString(sectionIdFilter)
        parcel.writeString(adSlotIdentifier)
        parcel.writeParcelable(mergeConfig, flags)
        // A list written as null comes back as null from createStringArrayList on the read side.
        parcel.writeStringList(accessEntitlementsList)
        parcel.writeParcelable(articlesDisplayConfiguration, flags)
        parcel.writeParcelable(listConfiguration, flags)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the platform the creator field it looks up when
     * unparceling.
     */
    companion object CREATOR : Parcelable.Creator<NewsFeedClientConfiguration> {
        override fun createFromParcel(parcel: Parcel) = NewsFeedClientConfiguration(parcel)

        override fun newArray(size: Int) = arrayOfNulls<NewsFeedClientConfiguration>(size)
    }
}
