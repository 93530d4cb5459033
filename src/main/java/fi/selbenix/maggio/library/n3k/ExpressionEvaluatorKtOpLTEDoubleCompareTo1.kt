/*
 * Compares two doubles, returning zero when both arguments compare equal.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorKtOpLTEDoubleCompareTo1 : Function2<Double, Double, Int> {
    override fun invoke(p1: Double, p2: Double): Int{
        return p1.compareTo(p2)
    }
}
