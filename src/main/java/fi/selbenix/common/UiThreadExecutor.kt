package fi.selbenix.common

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

object UiThreadExecutor : Executor {

    // Null when no main looper is available; commands are then dropped
    private val handler: Handler? = try {
        Handler(Looper.getMainLooper())
    } catch (e: Exception) {
        null
    }

    override fun execute(command: Runnable) {
        // Posts to the main thread and returns at once; without a handler the command never runs.
        handler?.post(command)
    }
}
