/*
 * Reports short taps to tapHandler without needing the child views' cooperation, by timing the
 * span from ACTION_DOWN to ACTION_UP as the touch events pass through this container.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {
    private var startClickTime: Long = 0
    var tapHandler: ((MotionEvent) -> Unit)? = null

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                startClickTime = System.currentTimeMillis()
                super.onInterceptTouchEvent(ev)
            }
            MotionEvent.ACTION_UP -> {
                // The threshold is three tap timeouts; if getTapTimeout() returned 100, an up
                // within 300 ms counts as a tap. Returning true intercepts, so Android sends the
                // child ACTION_CANCEL instead of the up.
                if (System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
                    tapHandler?.invoke(ev)
                    true
                } else {
                    super.onInterceptTouchEvent(ev)
                }
            }
            else -> super.onInterceptTouchEvent(ev)
        }
    }
}
