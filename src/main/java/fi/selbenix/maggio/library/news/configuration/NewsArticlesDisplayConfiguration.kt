/*
 * Holds colour, counter, close-mode and zoom settings for the article browser, and writes them
 * into an Android Parcel and reads them back in the same fixed order.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.ArticleCloseMode

data class NewsArticlesDisplayConfiguration (
    val articleBrowserTintColor: Int,
    val articleBrowserForegroundColor: Int,
    val articleBrowserDividerColor: Int,
    val showArticleCounter: Boolean,
    val paymeterBackgroundColor: Int,
    val paymeterTextColor: Int,
    val articleCloseModeRawValue: String,
    val allowWebViewUserZoom: Boolean,
): Parcelable {

    /**
     * Upper-cases the stored text before matching it by name to an ArticleCloseMode constant, so
     * lowercase raw values still match. A value with no matching constant makes valueOf throw
     * IllegalArgumentException on every read.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase())

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later value. A null close-mode string makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(articleBrowserTintColor)
        parcel.writeInt(articleBrowserForegroundColor)
        parcel.writeInt(articleBrowserDividerColor)
        // Booleans go out as a byte of 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte(if (showArticleCounter) 1 else 0)
        parcel.writeInt(paymeterBackgroundColor)
        parcel.writeInt(paymeterTextColor)
        parcel.writeString(articleCloseModeRawValue)
        parcel.writeByte(if (allowWebViewUserZoom) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            return NewsArticlesDisplayConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
