/*
 * A WebView that acts as a nested scrolling child, so vertical drags inside it can also scroll an
 * enclosing parent such as a coordinator or nested scroll view. The NestedScrollingChild methods
 * all delegate to a NestedScrollingChildHelper. onTouchEvent drives the cycle: ACTION_DOWN starts
 * a vertical nested scroll, each ACTION_MOVE offers the drag to the parent before and after
 * WebView handles it, and ACTION_UP or ACTION_CANCEL stops it. Events are shifted by the offset
 * the parent has moved the view, so WebView sees steady coordinates.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

internal open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr), NestedScrollingChild {

    /**
     * Reused out-arrays for the helper, where index 1 holds the vertical value: how far this view
     * moved in the window, and how much scroll the parent consumed.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    /**
     * Finger y from the previous event, corrected for parent movement, used to compute each move's
     * delta.
     */
    private var lastY: Int = 0
    /**
     * Total vertical shift of this view caused by the parent during the current gesture; it is
     * reset on each ACTION_DOWN.
     */
    private var nestedOffsetY: Int = 0
    private val childHelper: NestedScrollingChildHelper = NestedScrollingChildHelper(this)

    /**
     * This must come after childHelper is created, since the overridden setter writes to the
     * helper.
     */
    init {
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    /**
     * Passes touches on to WebView's own handling, while also dispatching the vertical
     * movement as nested pre-scroll and scroll to the nested scrolling parent, so that
     * the parent app's scroll views keep working.
     *
     * @param ev Touch event
     *
     * @return Did we consume this touch event
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var returnValue = false

        // A copy is changed so the caller's event keeps its own coordinates.
        val event: MotionEvent = MotionEvent.obtain(ev)
        val action: Int = ev.actionMasked

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }

        // The raw y is read before the offset is applied, so lastY tracks the finger and not the
        // shifted event.
        val eventY: Int = event.y.toInt()
        event.offsetLocation(0f, nestedOffsetY.toFloat())

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                returnValue = super.onTouchEvent(event)
                lastY = eventY

                @Suppress("DEPRECATION")
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }

            MotionEvent.ACTION_MOVE -> {
                // A positive delta means the finger moved up; for example, lastY 500 and eventY
                // 470 give deltaY 30.
                var deltaY: Int = lastY - eventY

                // The parent may take part of the delta first; if it consumes 10 of 30, only 20 is
                // left for the later nested scroll.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1]
                    // The view has moved by scrollOffset[1], so the baseline shifts by the same
                    // amount, and the next delta then counts only real finger travel.
                    lastY = eventY - scrollOffset[1]
                    event.offsetLocation(0f, (-scrollOffset[1]).toFloat())
                    nestedOffsetY += scrollOffset[1]
                }

                // WebView scrolls its own content using the event corrected for the parent's
                // movement.
                returnValue = super.onTouchEvent(event)

                // The remaining delta is offered to the parent, and any further move of this view
                // is folded into the offsets in the same way.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    event.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }
            }

            // The gesture ends here, so the parent is released from the nested scroll.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                returnValue = super.onTouchEvent(event)
                stopNestedScroll()
            }
        }

        return returnValue
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }
}
