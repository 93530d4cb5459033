/*
 * Holds one editorial pick as Gson parses it, with each field read from the JSON key named in its
 * SerializedName annotation.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

data class EditorialPick(
    @SerializedName("headline") val headline: String,
    @SerializedName("banner") val banner: String,
    @SerializedName("maggio_guid") val maggioGuid: String,
    @SerializedName("page_number") val pageNumber: Int,
    @SerializedName("image_url") val imageUrl: String,
)
