/*
 * Carries the editorial picks feed URL and makes it Parcelable, storing it as a string and
 * rebuilding the URL when it is read back.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

/**
 * Configuration for Editorial picks.
 *
 * @param url Url of the feed to download editorial picks.
 */
data class EditorialPicksConfiguration(val url: URL) : Parcelable {

    /**
     * Reads the string that writeToParcel wrote. A null string makes the URL constructor throw.
     */
    constructor(parcel: Parcel) : this(
        url = URL(parcel.readString())

    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
        override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration {
            return EditorialPicksConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<EditorialPicksConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
