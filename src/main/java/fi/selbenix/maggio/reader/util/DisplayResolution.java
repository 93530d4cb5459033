/*
 * Derives usable screen dimensions for both orientations from the display's size range, taking the
 * short side as portrait width and landscape height, and the long side minus a fixed navigation
 * allowance as portrait height and landscape width.
 */
package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayResolution {

    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        final DisplayMetrics displayMetric = new DisplayMetrics();
        display.getMetrics(displayMetric);
        // 60 density-independent pixels converted to pixels; at density 3.0 this is 180 px.
        final int systemUINavigationHeight = (int) (60 * displayMetric.density);

        // Smallest and largest sizes the display can have across orientations
        Point smallestSize = new Point();
        Point largestSize = new Point();
        display.getCurrentSizeRange(smallestSize, largestSize);

        portraitScreenWidth = smallestSize.x;
        // Example: a size range whose largest height is 2400 at density 3.0 gives a portrait
        // height of 2220.
        portraitScreenHeight = largestSize.y - systemUINavigationHeight;
        landscapeScreenWidth = largestSize.x - systemUINavigationHeight;
        landscapeScreenHeight = smallestSize.y;
    }

    @Override
    public String toString() {
        return "DisplayResolution{" +
                "portraitScreenWidth=" + portraitScreenWidth +
                ", portraitScreenHeight=" + portraitScreenHeight +
                ", landscapeScreenWidth=" + landscapeScreenWidth +
                ", landscapeScreenHeight=" + landscapeScreenHeight +
                '}';
    }
}
