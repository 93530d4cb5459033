/*
 * Describes how several feed URLs are merged by a named function asset within a timeout, parsed
 * from JSON and carried as a Parcelable. writeToParcel and CREATOR mirror each other field by
 * field, using a presence flag for the optional timeout and a count prefix for the URL list.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.net.URL

data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset") val functionAsset: String,
    @SerializedName("timeout") val _timeout: Int?,
    @SerializedName("urls") val urls: List<URL>
) : Parcelable {

    /**
     * Falls back to 5 when the JSON omits the timeout.
     */
    val timeout: Int get() = _timeout ?: 5

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(functionAsset)
        // Writes 1 and then the value when set, or 0 alone when null; e.g. 10 gives [1, 10] and
        // null gives [0], which reads back as null, so the getter yields 5 again.
        _timeout?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // The count prefix lets the reader size and fill the list, and each URL is written as a
        // Serializable.
        parcel.writeInt(urls.size)
        for (url in urls) {
            parcel.writeSerializable(url)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the platform's Parcelable lookup
         * needs.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsFeedMergeConfiguration> {
            override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration {
                val assetConfigId = parcel.readString()!!
                // The second readInt happens only when the flag is nonzero, matching the write
                // side.
                val timeout = if (parcel.readInt() != 0) parcel.readInt() else null
                val size = parcel.readInt()
                val urls = ArrayList<URL>(size)
                for (i in 0 until size) {
                    urls.add(parcel.readSerializable() as URL)
                }
                return NewsFeedMergeConfiguration(assetConfigId, timeout, urls)
            }

            override fun newArray(size: Int) = arrayOfNulls<NewsFeedMergeConfiguration>(size)
        }
    }
}
