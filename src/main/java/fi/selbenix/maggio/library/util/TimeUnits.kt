package fi.selbenix.maggio.library.util

import java.util.concurrent.TimeUnit

/**
 * The length of count days in milliseconds.
 */
fun days(count: Long): Long = TimeUnit.DAYS.toMillis(count)
