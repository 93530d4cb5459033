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
        // Reserves 60dp for the system navigation bar, for example 120 px at density 2.
        final int systemUINavigationHeight = (int) (60 * displayMetric.density);

        // Smallest and largest sizes the display can have across orientations
        Point size = new Point();
        Point size2 = new Point();
        display.getCurrentSizeRange(size, size2);

        // The smallest width and height become the portrait width and landscape height. The
        // navigation bar space is taken off the longer side in each orientation.
        portraitScreenWidth = size.x;
        portraitScreenHeight = size2.y - systemUINavigationHeight;
        landscapeScreenWidth = size2.x - systemUINavigationHeight;
        landscapeScreenHeight = size.y;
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
