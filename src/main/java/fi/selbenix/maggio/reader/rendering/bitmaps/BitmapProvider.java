package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Supplies the source image that thumbnails of a page orientation are scaled from.
 */
public interface BitmapProvider {
    /**
     * Returns null when there is no image.
     */
    Bitmap getBitmap();

    /**
     * The size to scale bitmap to for a thumbnail of the target size.
     */
    Size getScaledSize(Bitmap bitmap, Size targetSize);
}
