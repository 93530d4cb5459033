/*
 * Holds the display names for accessible and inaccessible product groups, read from JSON by Gson
 * and written to and rebuilt from an Android Parcel.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ProductAccessGroupDisplay(
	@SerializedName("accessible_group_name") val accessibleGroupName: String,
	@SerializedName("inaccessible_group_name") val inaccessibleGroupName: String
): Parcelable {
	/**
	 * Reads the two strings in the same order writeToParcel writes them, and throws if either is
	 * null.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,
		parcel.readString()!!
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(accessibleGroupName)
		parcel.writeString(inaccessibleGroupName)
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the parcel constructor, and make arrays
	 * of them.
	 */
	companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
		override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
			return ProductAccessGroupDisplay(parcel)
		}

		override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
			return arrayOfNulls(size)
		}
	}
}
