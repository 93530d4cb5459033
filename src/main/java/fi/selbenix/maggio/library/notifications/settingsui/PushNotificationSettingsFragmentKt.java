/*
 * Hit-testing helpers that check whether a screen-coordinate point or touch event falls within a
 * view's on-screen bounds.
 */
package fi.selbenix.maggio.library.notifications.settingsui;

import android.view.MotionEvent;
import android.view.View;

public final class PushNotificationSettingsFragmentKt {
    public static final boolean isViewContains(View view, int rawX, int rawY) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int w = view.getWidth();
        int h = view.getHeight();

        // Both edges count as inside: a view at x=100 with width 50 accepts rawX from 100 through
        // 150, and 151 is outside.
        return !(rawX < x || rawX > x + w || rawY < y || rawY > y + h);
    }

    public static final boolean containsEvent(View view, MotionEvent event) {
        // Raw event coordinates are screen-relative, matching getLocationOnScreen; the float
        // values are truncated to int.
        return isViewContains(view, (int) event.getRawX(), (int) event.getRawY());
    }
}
