/*
 * A ViewPager whose two touch handlers pass events to ViewPager. If it throws any Exception, they
 * log it and return false, so the event counts as neither intercepted nor handled.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

/**
 * A [ViewPager] that logs and swallows exceptions thrown while handling touch events.
 */
class CustomViewPager : ViewPager {
    /**
     * Lets code create the pager without XML attributes.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        try {
            return super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
        }
        // Returning false lets the event go on to the child pages.
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        try {
            return super.onTouchEvent(event)
        } catch (e: java.lang.Exception) {
            Log.error(e)
        }
        return false
    }
}
