/*
 * Shows and removes fragments in one container through the given FragmentManager, and also adds or
 * removes plain views in that container for CmpPresentationHelper. presentFragment adds to the
 * back stack while presentModalFragment does not. closeFragment removes the fragment synchronously
 * and then fires a callback that runs only once.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import fi.selbenix.common.privacypolicy.CmpPresentationHelper

class FragmentPresenter(
    @param:IdRes private val containerViewId: Int,
    private val containerView: ViewGroup,
    private val fragmentManager: FragmentManager
) : CmpPresentationHelper {
    /**
     * A one-shot hook: it is cleared after closeFragment invokes it.
     */
    var closeCallback: (() -> Unit)? = null

    fun closeFragment(fragment: Fragment) {
        // commitNow finishes the removal before the callback runs.
        closeFragment(fragmentManager, fragment)
        closeCallback?.invoke()
        closeCallback = null
    }

    fun isPresentingFragment(): Boolean {
        // Views added through showView are counted too, not just fragments.
        return containerView.childCount > 0
    }

    fun presentFragment(fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerViewId, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerViewId, fragment, tag)
                .commit()
    }

    /**
     * The view is only removed when it has a parent.
     */
    override fun removeView(view: View) {
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        // A view that already has a parent is left alone, which avoids adding it twice.
        if (view.parent == null) {
            // New params are created because a detached view may have none, and they fill the
            // container.
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }

    companion object {
        fun closeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            fragmentManager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .remove(fragment)
                    .commitNow()
        }
    }
}
