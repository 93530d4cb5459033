/*
 * Holds text styling settings that can travel through an Android Parcel; the secondary constructor
 * reads the fields in the same order that writeToParcel writes them, and CREATOR rebuilds
 * instances from that stream.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

data class TextViewStyleConfiguration(
        val fontName: String,
        val fontSize: Float,
        val lineHeightMode: LineHeightMode,
        val color: Int,
        val uppercase: Boolean = false
) : Parcelable {
    /**
     * Reads must follow the write order below; a null font name or line-height mode makes the !!
     * throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readFloat(),
            parcel.readParcelable<LineHeightMode>(LineHeightMode::class.java.classLoader)!!,
            parcel.readInt(),
            parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fontName)
        parcel.writeFloat(fontSize)
        parcel.writeParcelable(lineHeightMode, flags)
        parcel.writeInt(color)
        // The flag is written as 1 or 0, and the constructor treats any nonzero byte as true.
        parcel.writeByte(if (uppercase) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextViewStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): TextViewStyleConfiguration {
            return TextViewStyleConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<TextViewStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }


}
