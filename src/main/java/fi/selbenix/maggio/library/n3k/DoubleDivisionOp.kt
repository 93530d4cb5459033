/*
 * Wraps Double / as a Function2; for example, -1.0/0.0 is -Infinity.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Division by zero never throws: 1.0/0.0 is Infinity, 0.0/0.0 is NaN.
 */
internal object DoubleDivisionOp : Function2<Double, Double, Double>{
    override fun invoke(p1: Double, p2: Double): Double{
        return p1 / p2
    }
}
