/*
 * Float side enum that Gson reads from the JSON strings "l" and "r".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

public enum FloatSide {
    @SerializedName("l")
    LEFT,
    @SerializedName("r")
    RIGHT
}
