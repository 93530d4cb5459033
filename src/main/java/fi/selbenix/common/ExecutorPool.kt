/*
 * Names shared executors: uiExecutor posts to the main thread, cpuExecutor and fsExecutor each run
 * tasks one at a time, and cpuPoolExecutor adds threads as needed.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

object ExecutorPool {
    val uiExecutor: Executor = UiThreadExecutor
    val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    val fsExecutor: Executor = Executors.newSingleThreadExecutor()
}
