/*
 * Abstracts one-shot delayed execution behind a single method that takes milliseconds.
 */
package fi.selbenix.maggio.library.paywall

/**
 * Runs a block once after a delay.
 */
interface ScheduledRunner {
    fun schedule(delayMillis: Long, block: () -> Unit)
}
