/*
 * Forces any value to a double, then rounds it with the rounder held by the parent's calculator.
 */
package fi.selbenix.maggio.library.n3k

internal typealias RectangleRoundingLambda = RectangleItemRounder

internal class RectangleItemRounder(private val parent: RectangleItemLambda) : (Any) -> Double {
    /** Rounds [v] using [SizeCalculator.rounder]. */
    override fun invoke(v: Any): Double = parent.calculator.rounder(forceAsDouble(v))
}
