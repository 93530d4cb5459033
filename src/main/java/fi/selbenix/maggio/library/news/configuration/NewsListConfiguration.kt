/*
 * Holds the news list display configuration, read from JSON under the key display_config, and
 * makes it Parcelable so it can be written to and restored from a Parcel.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsListConfiguration(
    @SerializedName("display_config")
    val listDisplayConfig: NewsListDisplayConfiguration
) : Parcelable {
    /**
     * Reads back the single value written by writeToParcel; the non-null assertion throws if the
     * parcel holds null there.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(NewsListDisplayConfiguration::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(listDisplayConfig, flags)
    }

    override fun describeContents() : Int{
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsListConfiguration> {
        override fun createFromParcel(parcel: Parcel) : NewsListConfiguration {
            return NewsListConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsListConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
