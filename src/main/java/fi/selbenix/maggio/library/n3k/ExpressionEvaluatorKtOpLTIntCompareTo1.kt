/*
 * Compares two integers, returning the sign of p1 relative to p2.
 */
package fi.selbenix.maggio.library.n3k

internal object ExpressionEvaluatorKtOpLTIntCompareTo1 : Function2<Int, Int, Int> {
    override fun invoke(p1: Int, p2: Int): Int{
        return p1.compareTo(p2)
    }
}
