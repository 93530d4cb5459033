/*
 * Focus point for cropping a thumbnail, with its centre coordinates read from JSON via Gson.
 */
package fi.selbenix.maggio.library.news.model

import com.google.gson.annotations.SerializedName

data class NewsThumbnailCrop(
    @SerializedName("center_x")
    val centerX: Float,
    @SerializedName("center_y")
    val centerY: Float,
)
