/*
 * Size unit enum that Gson reads from the JSON strings "pt", "px" or "sp".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

public enum SizeUnit {
    @SerializedName("pt")
    PT,
    @SerializedName("px")
    PX,
    @SerializedName("sp")
    SP
}
