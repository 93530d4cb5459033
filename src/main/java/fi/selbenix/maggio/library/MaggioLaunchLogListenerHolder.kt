/*
 * Fans launch log messages and step numbers out to every registered listener; the set ignores
 * duplicate registrations and offers no way to remove one.
 */
package fi.selbenix.maggio.library

/**
 * Holds launch log listeners and forwards launch log events to them.
 */
internal object MaggioLaunchLogListenerHolder : AppLaunchLogListener {

    private val appStateListeners = mutableSetOf<AppLaunchLogListener>()

    fun addAppLaunchLogListener(listener: AppLaunchLogListener) {
        appStateListeners.add(listener)
    }

    override fun onLogChanged(message: String) {
        // Iterating a snapshot lets a listener register another during the callback without
        // disturbing this loop.
        appStateListeners.toSet().forEach {
            it.onLogChanged(message)
        }
    }

    override fun onStepCompleted(step: Int) {
        appStateListeners.toSet().forEach {
            it.onStepCompleted(step)
        }
    }
}
