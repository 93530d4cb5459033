/*
 * Tracks the selected ViewPager page and passes each selection on to registered listeners.
 * Listeners are held weakly, so registering does not keep them alive, and each one is added only
 * once, compared by identity.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager

import java.lang.ref.WeakReference
import java.util.ArrayList

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    val listeners: MutableList<WeakReference<FrontSectionChangeNotifierListener>> = ArrayList()
    /**
     * Last position passed to onPageSelected. It starts at 0.
     */
    var currentPage = 0

    /**
     * Adds a listener only if it doesn't already exist.
     */
    fun addListener(listener: FrontSectionChangeNotifierListener) {
        for (listenerWeakReference in listeners) {
            if (listenerWeakReference.get() === listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        for (listenerWeakReference in listeners) {
            val listener = listenerWeakReference.get()
            // A reference whose listener has been collected gives null and is skipped. It stays in
            // the list.
            listener?.onPageSelected(position)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        for (listenerWeakReference in listeners) {
            if (listenerWeakReference.get() === listener) {
                listeners.remove(listenerWeakReference)
                // Breaking right after the remove stops the for-each from going on over a list it
                // just changed.
                break
            }
        }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }
}
