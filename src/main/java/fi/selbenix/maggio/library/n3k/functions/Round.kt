package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Applies "schoolbook rounding" to a `Double`: a fraction of 0.5 is always rounded away from zero.
 */
val roundFunc: AnyFunc = wrapDoubleDoubleFunc1(::schoolbookRound)

/**
 * Example: 2.5 becomes 3.0 and -2.5 becomes -3.0, whereas Math.rint would give 2.0 and -2.0.
 */
fun schoolbookRound(double: Double): Double =
    double
        .let { it + if (it > 0) +0.5 else -0.5 }
        .let { x ->
            if (x.isNaN() || x.isInfinite()) {
                // NaN and infinities pass through unchanged, since floor and ceil would do nothing
                // useful with them.
                x
            } else if (x > 0) {
                floor(x)
            } else {
                ceil(x)
            }
        }
