/*
 * Polls every 100 ms for a file to exist, starting at construction. Once the file appears, it runs
 * the completion once on the callback executor.
 */
package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LocalFileObserver(
        private val filePath: String,
        private val executor: ScheduledExecutorService,
        private val callbackExecutor: Executor,
        private val completion: () -> Unit) {

    init {
        checkFile()
    }

    /**
     * The first check runs on the constructing thread and later checks run on the scheduled
     * executor. Polling does not stop while the file is missing.
     */
    private fun checkFile() {
        val file = File(filePath)
        if (file.exists()) {
            callbackExecutor.execute { completion() }
        } else {
            executor.schedule({ checkFile() }, 100L, TimeUnit.MILLISECONDS)
        }
    }
}
