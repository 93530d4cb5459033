/*
 * Receives launch progress as log text and as step percentages.
 */
package fi.selbenix.maggio.library

/**
 * Told about the launch's progress: a log line for each step, and the percentage reached when a
 * step completes.
 */
interface AppLaunchLogListener {
    fun onLogChanged(message: String)

    fun onStepCompleted(step: Int)
}
