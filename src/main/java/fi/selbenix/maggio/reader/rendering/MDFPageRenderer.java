package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

/**
 * Renders VP9 (mdf) pages in the native maggio_native library, from the page's mdf, bitmap store
 * and text store files and the common bitmap store. The library is loaded by
 * IssueRenderingLifecycle, which must have created the common managers of the issue.
 */
public class MDFPageRenderer {
    public static native Bitmap renderPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height);

    /**
     * Returns the page as MaggioGlobals.TILE_SIZE_DIVIDER squared tiles in row order.
     */
    public static native Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height);
}
