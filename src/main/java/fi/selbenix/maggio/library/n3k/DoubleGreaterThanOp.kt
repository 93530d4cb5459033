/*
 * Adapts greaterThan to a Function2 object and adds no conversion or checks.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Operands arrive already as Double; greaterThan decides the result.
 */
internal object DoubleGreaterThanOp : Function2<Double, Double, Boolean> {
    override fun invoke(p1: Double, p2: Double): Boolean{
        return greaterThan(p1, p2)
    }
}
