/*
 * Holds one crossword cell parsed from JSON: its bounds, whether it is active, the indices of its
 * neighbors keyed by direction, and optional flags. The flags mark where vertical and horizontal
 * words start and end. nextNeighbor and prevNeighbor check those flags, so a caller that keeps
 * following neighbors stops at a word boundary instead of running into the next word.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF
import com.google.gson.annotations.SerializedName

class CrosswordsBoxModel(
    @SerializedName("id") val id: String,
    @SerializedName("b") val bounds: ArrayList<Float>,
    @SerializedName("a") val active: Boolean,
    @SerializedName("n") val neighbors: Map<String, Int>,
    @SerializedName("f") val flags: ArrayList<String>?
) {
    /**
     * A null flags list counts as no flags, so all four boundary checks are then false.
     */
    val isVerticalWordStart: Boolean
        get() = flags?.contains("v_ws") ?: false

    val isVerticalWordEnd: Boolean
        get() = flags?.contains("v_we") ?: false

    val isHorizontalWordStart: Boolean
        get() = flags?.contains("h_ws") ?: false

    val isHorizontalWordEnd: Boolean
        get() = flags?.contains("h_we") ?: false

    fun upNeighbor(): Int? {
        return neighbors["u"]
    }

    fun downNeighbor(): Int? {
        return neighbors["d"]
    }

    fun leftNeighbor(): Int? {
        return neighbors["l"]
    }

    fun rightNeighbor(): Int? {
        return neighbors["r"]
    }

    /**
     * Vertically this gives the box below and horizontally the box to the right, but it is null
     * when this box ends a word in that orientation or has no such neighbor.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.VERTICAL -> if (!isVerticalWordEnd) downNeighbor() else null
            CrosswordsOrientation.HORIZONTAL -> if (!isHorizontalWordEnd) rightNeighbor() else null
        }
    }

    fun prevNeighbor(orientation: CrosswordsOrientation): Int? {
        return when (orientation) {
            CrosswordsOrientation.VERTICAL -> if (!isVerticalWordStart) upNeighbor() else null
            CrosswordsOrientation.HORIZONTAL -> if (!isHorizontalWordStart) leftNeighbor() else null
        }
    }

    /**
     * Reads bounds as left, top, right, bottom, so the list needs at least four entries.
     */
    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }
}
