/*
 * Photo metadata read from JSON through Gson and passed between Android components as a
 * Parcelable. writeToParcel and Creator.createFromParcel must handle the same seven fields in the
 * same order, because a Parcel stores values by position, not by name.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsPhoto(
    @SerializedName("remote_url")
    val url: String,
    @SerializedName("caption")
    val caption: String?,
    @SerializedName("local_name")
    val localName: String?,
    @SerializedName("publisher_remote_url")
    val publisherUrl: String?,
    @SerializedName("required_by_html")
    val requiredByHtml: Boolean,
    @SerializedName("analytics_data")
    val analyticsData: String?,
    @SerializedName("scale_to_device_dimensions")
    val canScale: Boolean,
) : Parcelable {

    /**
     * True when the argument equals publisherUrl or localName; the url field is not compared, and
     * a null field never matches.
     */
    fun matchesUrl(url: String): Boolean {
        return publisherUrl == url || url == localName
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(caption)
        dest.writeString(localName)
        dest.writeString(publisherUrl)
        // Booleans are written as the ints 1 or 0, and the reader treats any nonzero value as
        // true.
        dest.writeInt(if (requiredByHtml) 1 else 0)
        dest.writeString(analyticsData)
        dest.writeInt(if (canScale) 1 else 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<NewsPhoto> {
        /**
         * Reads fields in writeToParcel's order; url uses !! because it was written from a
         * non-null property.
         */
        override fun createFromParcel(source: Parcel): NewsPhoto = NewsPhoto(
            url = source.readString()!!,
            caption = source.readString(),
            localName = source.readString(),
            publisherUrl = source.readString(),
            requiredByHtml = source.readInt() != 0,
            analyticsData = source.readString(),
            canScale = source.readInt() != 0
        )

        override fun newArray(size: Int): Array<NewsPhoto?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsPhoto> = Creator()
    }
}
