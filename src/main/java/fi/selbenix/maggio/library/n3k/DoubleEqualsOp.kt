/*
 * Wraps boxed Double.equals as a Function2; null on the right gives false.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Boxed equality: NaN equals NaN, 0.0 differs from -0.0, and an Int never matches.
 */
internal object DoubleEqualsOp : Function2<Double, Any?, Boolean> {
    override fun invoke(p1: Double, p2: Any?): Boolean{
        return p1.equals(p2)
    }
}
