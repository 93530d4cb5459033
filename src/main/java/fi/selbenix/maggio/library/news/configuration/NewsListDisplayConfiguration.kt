/*
 * Holds the display settings for a news list and carries them across Android process or component
 * boundaries by implementing Parcelable. It stores a layout type string, a background color, two
 * flags and 24 cell style configurations grouped by item kind. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, because a Parcel has no field
 * names. The layout string is turned into a columns layout enum only when
 * getListLayoutColumnsStyle is called, so an unknown value fails there rather than while
 * unparcelling.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

/**
 * listLayoutType is private and is exposed only through getListLayoutColumnsStyle. Every other
 * field is public and immutable. Because this is a data class, equality and copy cover all the
 * fields, including the private one.
 */
data class NewsListDisplayConfiguration(
    private val listLayoutType: String,
    val listBackgroundColor: Int,
    val showSectionTitles: Boolean,
    val compactCellStyle: NewsListCellStyleConfiguration,
    val regularCellStyle: NewsListCellStyleConfiguration,
    // Big Items
    val bigSuperwideImageCellStyle: NewsListCellStyleConfiguration,
    val bigSuperwideNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularImageCellStyle: NewsListCellStyleConfiguration,
    val bigRegularNoImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactImageCellStyle: NewsListCellStyleConfiguration,
    val bigCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    // Small Items
    val smallCompactCellStyle: NewsListCellStyleConfiguration,
    val smallCompactNoImageCellStyle: NewsListCellStyleConfiguration,
    val smallRegularCellStyle: NewsListCellStyleConfiguration,
    val smallSuperwideCellStyle: NewsListCellStyleConfiguration,
    // Featured Items
    val featuredCompactCellStyle: NewsListCellStyleConfiguration,
    val featuredRegularCellStyle: NewsListCellStyleConfiguration,
    val featuredSuperwideCellStyle: NewsListCellStyleConfiguration,
    // Small Group Items
    val smallGroupItemCompactCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemRegularCellStyle: NewsListCellStyleConfiguration,
    val smallGroupItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    // Full Width Text Item Cells
    val fullWidthTextItemCompactCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemRegularCellStyle: NewsListCellStyleConfiguration,
    val fullWidthTextItemSuperwideCellStyle: NewsListCellStyleConfiguration,
    // Small LeftRight Items
    val smallLeftRightItemCompactStyle: NewsListCellStyleConfiguration,
    val smallLeftRightItemRegularStyle: NewsListCellStyleConfiguration,
    val smallLeftRightItemSuperwideStyle: NewsListCellStyleConfiguration,

    val displayFullWidthImagesInSmallItemsSingleColumn: Boolean
) : Parcelable {

    // Reads values back in the order writeToParcel writes them: the string, the int, the first
    // flag, 24 cell styles, then the last flag. Each !! throws a NullPointerException if a null
    // comes back, for example when a cell style cannot be rebuilt. If a field is added, removed or
    // reordered on only one side, later values are read from the wrong bytes.
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(NewsListCellStyleConfiguration::class.java.classLoader)!!,
        parcel.readByte() != 0.toByte()
    )

    // Uppercases the stored string with Kotlin's locale-independent uppercase() and looks up the
    // enum constant with exactly that name, so the stored value may be in any letter case. valueOf
    // throws IllegalArgumentException when no constant matches, and the result is recomputed on
    // every call.
    fun getListLayoutColumnsStyle(): NewsListColumnsLayoutStyle {
        return NewsListColumnsLayoutStyle.valueOf(this.listLayoutType.uppercase())
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The layout string goes first, because the constructor's first read is readString.
        parcel.writeString(listLayoutType)
        parcel.writeInt(listBackgroundColor)
        // Parcel has no plain boolean write here, so the flag is stored as the byte 1 or 0. The
        // reader treats any nonzero byte as true.
        parcel.writeByte(if (showSectionTitles) 1 else 0)
        // writeParcelable also records the object's class name. That is why each read in the
        // constructor passes NewsListCellStyleConfiguration's class loader to find the class
        // again.
        parcel.writeParcelable(compactCellStyle, flags)
        parcel.writeParcelable(regularCellStyle, flags)
        parcel.writeParcelable(bigSuperwideImageCellStyle, flags)
        parcel.writeParcelable(bigSuperwideNoImageCellStyle, flags)
        parcel.writeParcelable(bigRegularImageCellStyle, flags)
        parcel.writeParcelable(bigRegularNoImageCellStyle, flags)
        parcel.writeParcelable(bigCompactImageCellStyle, flags)
        parcel.writeParcelable(bigCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallCompactCellStyle, flags)
        parcel.writeParcelable(smallCompactNoImageCellStyle, flags)
        parcel.writeParcelable(smallRegularCellStyle, flags)
        parcel.writeParcelable(smallSuperwideCellStyle, flags)
        parcel.writeParcelable(featuredCompactCellStyle, flags)
        parcel.writeParcelable(featuredRegularCellStyle, flags)
        parcel.writeParcelable(featuredSuperwideCellStyle, flags)
        parcel.writeParcelable(smallGroupItemCompactCellStyle, flags)
        parcel.writeParcelable(smallGroupItemRegularCellStyle, flags)
        parcel.writeParcelable(smallGroupItemSuperwideCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemCompactCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemRegularCellStyle, flags)
        parcel.writeParcelable(fullWidthTextItemSuperwideCellStyle, flags)
        parcel.writeParcelable(smallLeftRightItemCompactStyle, flags)
        parcel.writeParcelable(smallLeftRightItemRegularStyle, flags)
        parcel.writeParcelable(smallLeftRightItemSuperwideStyle, flags)
        // This flag is written last and must stay last to match the final readByte in the
        // constructor.
        parcel.writeByte(if (displayFullWidthImagesInSmallItemsSingleColumn) 1 else 0)
    }

    // Returns 0, meaning none of the written values need special handling such as file
    // descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android looks up a static field named CREATOR to rebuild Parcelable objects. Naming the
    // companion object CREATOR provides that field. createFromParcel simply hands off to the
    // Parcel constructor.
    companion object CREATOR : Parcelable.Creator<NewsListDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListDisplayConfiguration {
            return NewsListDisplayConfiguration(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, for the platform to fill when
         * it unparcels arrays of this type.
         */
        override fun newArray(size: Int): Array<NewsListDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
