/*
 * Tells whether a Double's magnitude is strictly below a positive epsilon.
 */
package fi.selbenix.common.extensions

import kotlin.math.absoluteValue
import kotlin.math.sqrt

fun Double.isAlmostZero(epsilon: Double = sqrt(Math.ulp(1.0))): Boolean {
    // A zero, negative or NaN epsilon throws IllegalStateException.
    check(epsilon > 0)
    return absoluteValue < epsilon
}
