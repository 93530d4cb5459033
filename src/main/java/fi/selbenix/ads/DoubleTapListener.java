/*
 * One callback; the MotionEvent gives the tap's position and time.
 */
package fi.selbenix.ads;

import android.view.MotionEvent;

/**
 * Told of double taps on a web view.
 */
public interface DoubleTapListener {
    void onDoubleTap(MotionEvent event);
}
