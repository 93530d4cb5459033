/*
 * Builds one ScreenTracker in a static initializer at class load; INSTANCE's getter always returns
 * that same final object.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

public final class ScreenTrackerHolder {
    @NonNull
    public static final ScreenTracker screenTracker;

    public static final ScreenTrackerHolder INSTANCE = new ScreenTrackerHolder();

    @NonNull
    public final ScreenTracker getScreenTracker() {
        return screenTracker;
    }

    static {
        screenTracker = new ScreenTracker();
    }
}
