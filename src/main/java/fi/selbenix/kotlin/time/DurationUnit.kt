@file:JvmMultifileClass
@file:JvmName("DurationUnitKt")

package fi.selbenix.kotlin.time

import fi.selbenix.kotlin.SinceKotlin
import java.util.concurrent.TimeUnit

/**
 * Returns the short symbol of this time unit, e.g. "ms" for milliseconds.
 */
@SinceKotlin("1.3")
@ExperimentalTime
public fun TimeUnit.shortName(): String = when (this) {
    // The when is exhaustive over all seven TimeUnit constants, so adding a branch is needed only
    // if TimeUnit itself gains one.
    TimeUnit.NANOSECONDS  -> "ns"
    TimeUnit.MICROSECONDS -> "us"
    TimeUnit.MILLISECONDS -> "ms"
    TimeUnit.SECONDS      -> "s"
    TimeUnit.MINUTES      -> "m"
    TimeUnit.HOURS        -> "h"
    TimeUnit.DAYS         -> "d"
}
