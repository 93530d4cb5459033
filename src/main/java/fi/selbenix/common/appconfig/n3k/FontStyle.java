/*
 * Font style enum that Gson reads from the JSON strings "normal" and "italic".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

public enum FontStyle {
    @SerializedName("normal")
    NORMAL,
    @SerializedName("italic")
    ITALIC
}
