/*
 * A SwipeRefreshLayout that decides whether pull-to-refresh may start from a NestedScrollView
 * assigned in code instead of its own child.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

public class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SwipeRefreshLayout(context, attrs) {

    /**
     * Must be assigned before refresh can trigger.
     */
    public var scrollView: NestedScrollView? = null

    override fun canChildScrollUp(): Boolean {
        // Refresh is blocked while no scroll view is set or it is scrolled away from the top; it
        // is allowed only at scrollY 0.
        return scrollView == null || scrollView!!.scrollY != 0
    }
}
