/*
 * Adapts lessThanOrEqual to a Function2 object and adds no conversion or checks.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Operands arrive already as Double; lessThanOrEqual decides the result.
 */
internal object DoubleLessThanOrEqualOp : Function2<Double, Double, Boolean> {
    override fun invoke(p1: Double, p2: Double): Boolean{
        return lessThanOrEqual(p1, p2)
    }
}
