/*
 * Holds an RGBA color as four double channels and packs it into an Android color int.
 */
package fi.selbenix.common.appconfig.n3k

import android.os.Build
import androidx.annotation.ColorInt
import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("r") val red: Double,
    @SerializedName("g") val green: Double,
    @SerializedName("b") val blue: Double,
    @SerializedName("a") val alpha: Double
) {
    val asColorInt @ColorInt get() =
        // The float overload of argb only exists from API 26 on
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
        } else {
            android.graphics.Color.argb(
                (alpha * 255).toInt(),
                (red * 255).toInt(),
                (green * 255).toInt(),
                (blue * 255).toInt()
            )
        }
}
