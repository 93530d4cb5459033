/*
 * Two-constant enum made Parcelable by writing its constant name, which CREATOR reads back by
 * name.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

enum class LineHeightMode : Parcelable {
    DEFAULT,
    FONT;

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<LineHeightMode> {
        override fun createFromParcel(parcel: Parcel): LineHeightMode {
            // valueOf throws if the string is missing or names no constant.
            return valueOf(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<LineHeightMode?> {
            return arrayOfNulls(size)
        }
    }
}
