/*
 * Wraps a tab's content fragment inside a child fragment manager so each tab keeps its own back
 * stack. create stores the content fragment in memory and the tab id in arguments. onCreateView
 * installs the content without a back stack entry, and later replaceFragment calls with
 * addToBackStack add entries on top of it. rootId remembers the first back stack entry so that
 * popToRoot can return to the content.
 */
package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.R

internal open class TabFragment : Fragment(), TabVisibility {
    companion object {
        private const val ARG_TAB_ID = "tab"

        fun create(fragment: Fragment, tab: ITab): TabFragment {
            return TabFragment().apply {
                this.fragment = fragment
                arguments = Bundle().apply {
                    putInt(ARG_TAB_ID, tab.id)
                }
            }
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            // back presses are only handled here while the library is visible
            if (!LibraryVisibilityTracker.INSTANCE.isLibraryVisible()) {
                return false
            }
            // Only visible TabFragments are asked. Each one first recurses into its own child
            // manager, so the most deeply nested tab handles the press first.
            for (fragment in fragmentManager.fragments) {
                if (fragment != null && fragment.isVisible && fragment is TabFragment) {
                    if (fragment.onBackPressed()) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Kept only as a field, not in arguments, so an instance recreated by the system has no
     * content fragment to install.
     */
    private var fragment: Fragment? = null
    private var rootId: Int? = null
    var tabId: Int? = null
        private set
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The tab id is read from arguments, so it survives recreation; Bundle.getInt returns 0
        // when the key is missing.
        tabId = arguments?.getInt(ARG_TAB_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        val currentFragment = fragment
        if (currentFragment != null) {
            replaceFragment(currentFragment, false)
        }
        return view
    }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    override fun onTabDidBecomeVisible() {
        val animationsCompleted = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            // fall back to the wrapped fragment if the child fragment manager can't be accessed
            fragment
        }

        (animationsCompleted as? TabVisibility)?.onTabDidBecomeVisible()

        // After the visibility callback, onResume is called directly on the same child fragment.
        animationsCompleted?.onResume()
    }

    fun onBackPressed(): Boolean {
        val fm = childFragmentManager

        // nested tab fragments get the first chance to handle the back press
        if (handleBackPressed(fm)) {
            return true
        }
        
        // Pops one entry per press; at the root it returns false so the caller can handle back
        // itself.
        if (userVisibleHint && fm.backStackEntryCount > 0) {
            fm.popBackStack()
            return true
        }
        
        return false
    }

    fun popToRoot() {
        rootId?.let { id ->
            childFragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        childFragmentManager.beginTransaction().apply {
            // replace removes whatever child is in the container before adding the new one.
            replace(R.id.tab_fragment_container, fragment)
            if (addToBackStack) {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                addToBackStack(null)
            }
        }.commit().also { id ->
            if (rootId == null && id >= 0) {
                rootId = id
            }
        }
    }
}
