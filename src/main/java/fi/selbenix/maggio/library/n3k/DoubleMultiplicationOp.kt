/*
 * Wraps Double * as a Function2; overflow gives Infinity, for example 1e200 * 1e200.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Plain double product: Infinity times 0.0 yields NaN, and nothing throws.
 */
internal object DoubleMultiplicationOp : Function2<Double, Double, Double> {
    override fun invoke(p1: Double, p2: Double): Double{
        return p1 * p2
    }
}
