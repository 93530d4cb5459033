/*
 * Turns a JSON ad descriptor into size alternatives and keeps those whose width bounds admit the
 * view width. It asks the AdManager for a flight for each remaining alternative in turn. It then
 * builds a RichieAdView sized by the chosen alternative's scaling rules. The result is null when
 * no context is set, the JSON has no alternatives, or no slot yields a flight.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize
import kotlin.math.max
import kotlin.math.min

class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }

    override val id: String = AD_PROVIDER_ID

    override var iabConsentString: String? = null
    override var usPrivacyConsentString: String? = null
    /**
     * Must be assigned before createAdView, which returns null while it is unset.
     */
    override var context: Context? = null

    override fun createAdView(adData: String, viewWidthInDp: Int, viewHeightInDp: Int): AdViewContainer? {
        val context = this.context ?: return null

        // Gson fills the fields by their @SerializedName keys.
        val sizeAlternatives = Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java)
        val alternatives = sizeAlternatives?.alternatives ?: return null
        val matchingAlternatives = alternatives
            .filter { (it.maxWidth ?: Int.MAX_VALUE) >= viewWidthInDp && (it.minWidth ?: Int.MIN_VALUE) <= viewWidthInDp }
        var slotAdFlight: SlotAdFlight? = null
        var matchedAlternative: RichieAdViewSizeAlternative? = null
        // Matching alternatives ask the ad manager for a flight in order, and the first one
        // that gets a flight is used.
        for (alternative in matchingAlternatives) {
            slotAdFlight = alternative.slotName.let {
                adManager.nextFlightForSlot(it)
            }
            if (slotAdFlight != null) {
                matchedAlternative = alternative
                break
            }
        }
        if (slotAdFlight != null && matchedAlternative != null) {
            matchedAlternative.sizeToFitInWidth(viewWidthInDp).run {
                return RichieAdView(context, width, height, slotAdFlight)
            }
        }
        return null
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives")
        val alternatives: List<RichieAdViewSizeAlternative>?
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name")
        val slotName: String,
        @SerializedName("native_width")
        val nativeWidth: Int,
        @SerializedName("native_height")
        val nativeHeight: Int,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width")
        val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width")
        val scaleUpToMaxWidth: Int
    ) {

        /**
         * Scales from the native size toward the given width, keeping the aspect ratio. With
         * native 300x250, width 320 and scaleUpToMaxWidth 400, the width becomes min(320, 400) =
         * 320 and the height 250*320/300 = 266. A scale limit of zero or less disables that
         * direction, and an equal width keeps the native size.
         */
        fun sizeToFitInWidth(width: Int): IntSize {
            var widthToUse = nativeWidth
            var heightToUse = nativeHeight

            val canScaleUp = scaleUpToMaxWidth > 0
            val canScaleDown = scaleDownToMinWidth > 0
            val shouldScaleUp = widthToUse < width
            val shouldScaleDown = widthToUse > width
            if (shouldScaleUp && canScaleUp) {
                widthToUse = min(width, scaleUpToMaxWidth)
                // The height follows the native aspect ratio and is truncated toward zero by
                // toInt.
                heightToUse = ((heightToUse * widthToUse).toFloat() / nativeWidth).toInt()
            } else if (shouldScaleDown && canScaleDown) {
                // max keeps the result at or above scaleDownToMinWidth. With width 150 and a
                // minimum of 200, it stays 200, wider than the view.
                widthToUse = max(width, scaleDownToMinWidth)
                heightToUse = ((heightToUse * widthToUse).toFloat() / nativeWidth).toInt()
            }
            // The size stays in dp, which RichieAdView converts to pixels.
            return IntSize(widthToUse, heightToUse)
        }
    }

}
