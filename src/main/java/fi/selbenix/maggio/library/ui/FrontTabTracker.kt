/*
 * Passes front-tab changes to listeners, in the order they were added. Listeners are held
 * strongly, and one added twice is notified twice.
 */
package fi.selbenix.maggio.library.ui

import java.util.ArrayList

class FrontTabTracker {
    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        this.listeners.add(listener)
    }

    fun frontTabChangedToTab(tabId: String) {
        for (listener in listeners) {
            listener.onFrontTabChanged(tabId)
        }
    }

    fun removeListener(listener: Listener) {
        // Removes only the first equal entry.
        this.listeners.remove(listener)
    }

    interface Listener {
        fun onFrontTabChanged(frontTabId: String)
    }
}
