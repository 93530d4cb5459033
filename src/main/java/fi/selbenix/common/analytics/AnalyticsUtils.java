/*
 * Helpers that turn an Orientation into an analytics string and derive an orientation from the
 * display size.
 */
package fi.selbenix.common.analytics;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;

public class AnalyticsUtils {

    public static String getAnalyticsOrientation(Orientation orientation) {
        if (orientation == Orientation.PORTRAIT) {
            return AnalyticsConstants.ORIENTATION_PORTRAIT;
        } else if (orientation == Orientation.LANDSCAPE) {
            return AnalyticsConstants.ORIENTATION_LANDSCAPE;
        } else {
            // Covers both INVALID and a null argument.
            return AnalyticsConstants.ORIENTATION_UNKNOWN;
        }
    }

    public static Orientation getOrientationFromResolution(Display display) {
        Point windowSize = new Point();
        display.getSize(windowSize);

        int width = windowSize.x;
        int height = windowSize.y;

        // A square display, for example 1080x1080, is neither wider nor taller, so it gives
        // INVALID, which getAnalyticsOrientation reports as unknown.
        if (width > height) {
            return Orientation.LANDSCAPE;
        } else if (width < height) {
            return Orientation.PORTRAIT;
        } else {
            return Orientation.INVALID;
        }
    }
}
