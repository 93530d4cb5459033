/*
 * Broadcasts screen changes to listeners held through weak references, so registering does not
 * keep a listener alive. currentScreenChanged logs the reason and calls each listener still
 * reachable. Cleared references are skipped but never removed.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log

import java.lang.ref.WeakReference

public class ScreenTracker internal constructor() {

    public interface ScreenTrackerListener {
        public fun onUserNavigatedToNewScreen()
    }

    private var listeners: MutableList<WeakReference<ScreenTrackerListener>> = mutableListOf()

    private fun notifyListeners() {
        val listenersIterator = listeners.iterator()
        for (weakListener in listenersIterator) {
            val listener = weakListener.get()
            listener?.onUserNavigatedToNewScreen()
        }
    }

    public fun addListener(listener: ScreenTrackerListener) {
        // Duplicates are found by identity, so adding the same listener twice registers it once.
        for (weakListener in listeners) {
            if (weakListener.get() === listener) {
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    public fun currentScreenChanged(reason: String) {
        Log.debug("Current screen changed: " + reason)
        notifyListeners()
    }

}
