/*
 * Adapts lessThan to a Function2 object and adds no conversion or checks.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Operands arrive already as Double; lessThan decides the result.
 */
internal object DoubleLessThanOp : Function2<Double, Double, Boolean> {
    override fun invoke(p1: Double, p2: Double): Boolean{
        return lessThan(p1, p2)
    }
}
