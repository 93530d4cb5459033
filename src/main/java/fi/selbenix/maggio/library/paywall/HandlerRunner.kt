/*
 * Backs ScheduledRunner with one Handler bound to the main looper, so scheduling works from any
 * thread.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper

/**
 * Runs the scheduled block on the main thread; a negative delay runs it as soon as possible.
 */
class HandlerRunner : ScheduledRunner {
    private val handler = Handler(Looper.getMainLooper())

    override fun schedule(delayMillis: Long, block: () -> Unit) {
        handler.postDelayed({ block() }, delayMillis)
    }
}
