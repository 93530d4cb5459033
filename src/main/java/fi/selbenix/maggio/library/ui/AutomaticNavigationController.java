/*
 * Keeps one shared, process-wide map from string keys to SwiperScroller objects, reachable
 * statically or through the singleton instance.
 */
package fi.selbenix.maggio.library.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AutomaticNavigationController {

    public static final AutomaticNavigationController INSTANCE = new AutomaticNavigationController();

    public static final Map<String, SwiperScroller> swiperScrollers = new LinkedHashMap<>();

    /**
     * Returns the static map itself, not a copy, so changes made through it are seen by every
     * user.
     */
    public final Map<String, SwiperScroller> getSwiperScrollers() {
        return swiperScrollers;
    }
}
