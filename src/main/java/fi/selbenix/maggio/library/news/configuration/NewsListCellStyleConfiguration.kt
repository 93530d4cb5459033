/*
 * Holds the colors, top padding, per-text-element styles and optional asset name used to style
 * cells in a news list, and lets the whole set travel between Android components as a Parcelable.
 * The secondary constructor reads a Parcel in exactly the order writeToParcel writes it: four
 * ints, twelve nested TextViewStyleConfiguration parcelables, then one nullable string. CREATOR is
 * what Android uses to rebuild instances, and it delegates to that constructor. Any added, removed
 * or reordered field must change in both places at the same position.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

/**
 * As a data class, equals, hashCode and copy cover all seventeen properties.
 */
data class NewsListCellStyleConfiguration(
        val backgroundColor: Int,
        val firstRowPaddingTop: Int,
        val sectionDividerBackgroundColor: Int,
        val featureBackgroundColor: Int,
        val feedTitleStyle: TextViewStyleConfiguration,
        val titleStyle: TextViewStyleConfiguration,
        val dateStyle: TextViewStyleConfiguration,
        val summaryStyle: TextViewStyleConfiguration,
        val kickerStyle: TextViewStyleConfiguration,
        val statusLabelStyle: TextViewStyleConfiguration,
        val statusLabelOverlayStyle: TextViewStyleConfiguration,
        val listGroupTitleStyle: TextViewStyleConfiguration,
        val listItemDateStyle: TextViewStyleConfiguration,
        val listItemTitleStyle: TextViewStyleConfiguration,
        val sectionDividerTitleStyle: TextViewStyleConfiguration,
        val bylineStyle: TextViewStyleConfiguration,
        val noAccessItemAsset: String?
) : Parcelable {

    /**
     * Each !! throws a NullPointerException if a style comes back null, so the writing side must
     * never hold a null style; only noAccessItemAsset may be read back as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
            parcel.readString())

    /**
     * The write order is the wire format: swapping two lines of the same type would silently put
     * values into the wrong fields rather than fail. The incoming flags are passed on to every
     * nested style.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(backgroundColor)
        parcel.writeInt(firstRowPaddingTop)
        parcel.writeInt(sectionDividerBackgroundColor)
        parcel.writeInt(featureBackgroundColor)
        parcel.writeParcelable(feedTitleStyle, flags)
        parcel.writeParcelable(titleStyle, flags)
        parcel.writeParcelable(dateStyle, flags)
        parcel.writeParcelable(summaryStyle, flags)
        parcel.writeParcelable(kickerStyle, flags)
        parcel.writeParcelable(statusLabelStyle, flags)
        parcel.writeParcelable(statusLabelOverlayStyle, flags)
        parcel.writeParcelable(listGroupTitleStyle, flags)
        parcel.writeParcelable(listItemDateStyle, flags)
        parcel.writeParcelable(listItemTitleStyle, flags)
        parcel.writeParcelable(sectionDividerTitleStyle, flags)
        parcel.writeParcelable(bylineStyle, flags)
        parcel.writeString(noAccessItemAsset)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field that the Parcelable mechanism
     * looks up when it unparcels this type.
     */
    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {

        override fun createFromParcel(parcel: Parcel): NewsListCellStyleConfiguration {
            return NewsListCellStyleConfiguration(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }
}
