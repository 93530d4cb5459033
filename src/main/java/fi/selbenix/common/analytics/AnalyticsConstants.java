/*
 * String values for local gesture and orientation attributes. The private constructor and INSTANCE
 * allow only one instance. AnalyticsUtils maps Orientation values onto the three orientation
 * strings.
 */
package fi.selbenix.common.analytics;

public final class AnalyticsConstants {

    private AnalyticsConstants() {
    }

    public static final AnalyticsConstants INSTANCE = new AnalyticsConstants();

    // Gestures (local)
    public static final String GESTURE_NONE = "none";
    public static final String GESTURE_PAN = "pan";
    public static final String GESTURE_PINCH = "pinch";
    public static final String GESTURE_TAP = "tap";
    public static final String GESTURE_LEFTSWIPE = "leftswipe";
    public static final String GESTURE_RIGHTSWIPE = "rightswipe";

    // Orientation (local)
    public static final String ORIENTATION_PORTRAIT = "portrait";
    public static final String ORIENTATION_LANDSCAPE = "landscape";
    public static final String ORIENTATION_UNKNOWN = "unknown";
}
