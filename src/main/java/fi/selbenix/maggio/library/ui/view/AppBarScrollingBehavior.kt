/*
 * Wraps the app bar's coordinator behaviour so that nested pre-scroll reaches the default handling
 * only while hideBarOnScroll is true. When it is false, pre-scroll is ignored and the bar stays
 * where it is.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class AppBarScrollingBehavior @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    var hideBarOnScroll: Boolean = true
) : AppBarLayout.Behavior(context, attrs) {

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // Skipping super leaves consumed untouched, so the scrolling child receives the full dy
        // itself.
        if (hideBarOnScroll) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }
}
