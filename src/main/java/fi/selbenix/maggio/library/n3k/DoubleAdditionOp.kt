/*
 * Wraps Double + as a Function2; NaN in either operand gives NaN.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Plain double addition: overflow gives Infinity rather than throwing.
 */
internal object DoubleAdditionOp : Function2<Double, Double, Double> {
    override fun invoke(p1: Double, p2: Double): Double{
        return p1 + p2
    }
}
