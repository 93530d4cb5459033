/*
 * Holds one rendered page image as an array of bitmaps, either a single image or divider x divider
 * tiles, along with the full pixel size. recycle frees every non-null entry, so a tile array that
 * was only partly filled can still be released in one call.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

/**
 * A rendered page image of width x height, either one bitmap or divider x divider tiles in row
 * order.
 */
public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;
    public final int divider;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    public void recycle() {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public String toString() {
        return "TiledBitmap@" + Integer.toHexString(hashCode()) + "{" + width + "x" + height + ", tiles=" + bitmaps.length + "}";
    }
}
