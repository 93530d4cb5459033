/*
 * Turns any value into a Double through forceAsDouble, then rounds it with the owning text item's
 * calculator rounder.
 */
package fi.selbenix.maggio.library.n3k

internal typealias MaxWidthConverter = TextRoundingLambda

internal class TextRoundingLambda(
    val textItem: ThrowingTextItemLambda,
) : (Any) -> Double {
    override fun invoke(v: Any): Double {
        return forceAsRounded(v)
    }

    fun forceAsRounded(v: Any): Double {
        return textItem.calculator.rounder(forceAsDouble(v))
    }
}
