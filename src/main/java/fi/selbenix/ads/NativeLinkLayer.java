/*
 * Holds a link target URL for a native ad; its hit test ignores the point, so any tap on the ad
 * counts as a hit on the link.
 */
package fi.selbenix.ads;

import android.graphics.Point;

public class NativeLinkLayer {
    public final String mUrl;

    public NativeLinkLayer(String url) {
        mUrl = url;
    }

    public String getURL() {
        return mUrl;
    }

    public boolean pointIntersects(Point point) {
        // Tapping the link layer always hits.
        return true;
    }

}
