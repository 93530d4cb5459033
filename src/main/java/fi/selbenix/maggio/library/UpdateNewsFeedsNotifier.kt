/*
 * Singleton observer hub in which feedsUpdated calls feedsUpdated on every listener currently
 * registered.
 */
package fi.selbenix.maggio.library

object UpdateNewsFeedsNotifier {

    /**
     * This is an insertion-ordered set, so listeners are notified in the order they were added and
     * one added twice is notified once.
     */
    private var listeners = mutableSetOf<UpdateNewsFeedsNotifierListener>()

    private fun notifyListeners() {
        listeners.forEach {
            it.feedsUpdated()
        }
    }

    fun addListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.add(listener)
    }

    fun feedsUpdated() {
        notifyListeners()
    }

    fun removeListener(listener: UpdateNewsFeedsNotifierListener) {
        listeners.remove(listener)
    }

    interface UpdateNewsFeedsNotifierListener {

        fun feedsUpdated()
    }
}
