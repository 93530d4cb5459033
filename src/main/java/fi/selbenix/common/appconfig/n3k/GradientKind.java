/*
 * Gradient kind enum with one constant, which Gson reads from "linear".
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.annotations.SerializedName;

public enum GradientKind {
    @SerializedName("linear")
    LINEAR
}
