/*
 * Holds one inset value per side and sums opposite sides into width and height. Instances never
 * change, so rounded builds a new copy.
 */
package fi.selbenix.maggio.library.n3k

data class EdgeInsets(
    val top: Double,
    val left: Double,
    val bottom: Double,
    val right: Double,
) {
    val height: Double get() = top + this.bottom
    val width: Double get() = left + right

    /**
     * Applies f to each side on its own; for example, ceil turns (1.4, 2.6, 0.5, 3.0) into (2.0,
     * 3.0, 1.0, 3.0).
     */
    fun rounded(f: (Double) -> Double): EdgeInsets =
        EdgeInsets(
            top = f(top),
            left = f(left),
            bottom = f(bottom),
            right = f(right),
        )

    companion object {
        val zero by lazy { EdgeInsets(0.0, 0.0, 0.0, 0.0) }

        // For example, uniform(2.0) yields a width and height of 4.0 each.
        fun uniform(value: Double): EdgeInsets = directional(horizontal = value, vertical = value)

        fun directional(
            horizontal: Double,
            vertical: Double,
        ): EdgeInsets = EdgeInsets(top = vertical, left = horizontal, bottom = vertical, right = horizontal)
    }
}
