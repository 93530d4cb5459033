@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package fi.selbenix.kotlin.time

import fi.selbenix.kotlin.SinceKotlin

/**
 * A source of time that can mark the current point in time.
 */
@SinceKotlin("1.3")
@ExperimentalTime
public interface TimeSource {
    /**
     * Each call captures the current point in time as a new mark.
     */
    public fun markNow(): TimeMark

    /**
     * The monotonic time source, delegating to [MonotonicTimeSource].
     */
    public object Monotonic : TimeSource by MonotonicTimeSource {
        /**
         * Delegates toString as well, so this object prints the same as MonotonicTimeSource.
         */
        override fun toString(): String = MonotonicTimeSource.toString()
    }

    public companion object {}
}
