/*
 * Represents an immutable width and height pair that supports whole-number rounding,
 * aspect-preserving fitting and growth by edge insets.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(
    val width: Double,
    val height: Double,
) {
    enum class RoundMode {
        UP,
        DOWN,
    }

    fun rounded(mode: RoundMode): Size {
        return when (mode) {
            RoundMode.UP ->
                Size(
                    width = ceil(this.width),
                    height = ceil(this.height)
                )

            RoundMode.DOWN ->
                Size(
                    width = floor(this.width),
                    height = floor(this.height)
                )
        }
    }

    /**
     * Scales this size to fit inside other while keeping its aspect ratio. For example, 400x200
     * inside 300x300 gives width min(600, 300) = 300 and height 200 * 300 / 400 = 150.
     */
    fun aspectFitInEnclosing(other: Size): Size {
        val internalWidth = min(width * other.height / height, other.width)
        val internalHeight = height * internalWidth / width
        return Size(
            width = internalWidth,
            height = internalHeight
        )
    }

    /**
     * Adds the insets' total width and height as EdgeInsets reports them.
     */
    fun grownBy(edgeInsets: EdgeInsets): Size {
        return Size(
            width = width + edgeInsets.width,
            height = height + edgeInsets.height
        )
    }
}
