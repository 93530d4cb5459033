/*
 * Gates both touch entry points of the AndroidX ViewPager behind one flag, so disabling it stops
 * dragging while code can still move the pages.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still changes the page.
 */
public class SwiperViewPager extends ViewPager {

    public boolean mSwipeEnabled = true;

    public SwiperViewPager(Context context) {
        super(context);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When swiping is off, super is never called, so the pager's own drag tracking sees none
        // of these events.
        return mSwipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for a down when swiping is off means the pager gets no further events of
        // that gesture.
        return mSwipeEnabled && super.onTouchEvent(event);
    }
}
