/*
 * Image crop shapes an article can request. Gson maps the JSON value "circle" to CIRCLE.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.annotations.SerializedName;

public enum NewsImageCrop {
    @SerializedName("circle")
    CIRCLE,
}
