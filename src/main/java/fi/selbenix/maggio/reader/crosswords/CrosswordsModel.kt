/*
 * Holds one crossword grid parsed from JSON, with its bounds and its boxes. Each box's neighbor
 * values are indices into this boxes list, and wordForBox follows them to collect the boxes of one
 * word.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF
import com.google.gson.annotations.SerializedName

class CrosswordsModel(
    @SerializedName("id") val id: String,
    @SerializedName("bounds") val bounds: ArrayList<Float>,
    @SerializedName("coordinate_space") val coordinateSpace: String,
    @SerializedName("boxes") val boxes: ArrayList<CrosswordsBoxModel>
) {
    fun rect(): RectF {
        return RectF(bounds[0], bounds[1], bounds[2], bounds[3])
    }

    /**
     * The ids do not come back in reading order: the start box comes first, then the boxes after
     * it, then the boxes before it, nearest first. For a horizontal word A B C D starting from C,
     * the result is C, D, B, A.
     */
    fun wordForBox(index: Int, orientation: CrosswordsOrientation): ArrayList<String> {
        val word : ArrayList<String> = arrayListOf()
        val box = boxes[index]
        word.add(box.id)

        var next = box.nextNeighbor(orientation)
        var prev = box.prevNeighbor(orientation)
        while (next != null) {
            val nextBox = boxes[next]
            word.add(nextBox.id)
            next = nextBox.nextNeighbor(orientation)
        }
        while (prev != null) {
            val prevBox = boxes[prev]
            word.add(prevBox.id)
            prev = prevBox.prevNeighbor(orientation)
        }
        return word
    }
}
