/*
 * A data class, so equals and hashCode follow x and y and change when those are mutated.
 */
package fi.selbenix.maggio.library.n3k

/**
 * A point whose coordinates can be changed in place, e.g. the running position while items are
 * stacked.
 */
data class MutableLayoutPoint(
    /** Location using a top-left origin */
    override var x: Double,
    /** Location using a top-left origin */
    override var y: Double,
) : LayoutPoint {
    /**
     * Returns a new point; this one keeps its coordinates.
     */
    override fun moving(dx: Double, dy: Double): MutableLayoutPoint {
        return MutableLayoutPoint(x + dx, y + dy)
    }
}
