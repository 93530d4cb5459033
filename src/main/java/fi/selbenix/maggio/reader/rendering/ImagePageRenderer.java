package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.Log;

/**
 * Scales a decoded page bitmap down to the requested size; the result may be the source object
 * itself.
 */
public class ImagePageRenderer {
    public static Bitmap renderPage(Bitmap sourceBitmap, int renderWidth, int renderHeight, boolean filter){
        if (sourceBitmap == null)
            throw new IllegalArgumentException("sourceBitmap must be non null");

        Bitmap resultBitmap;
        // If either requested side exceeds the source, the source is returned unscaled, so the
        // result can be smaller than requested.
        if (renderWidth > sourceBitmap.getWidth() || renderHeight > sourceBitmap.getHeight()) {
            //renderer assumes we're never going to up-scale the image
            resultBitmap = sourceBitmap;
        } else {//first do incremental downscaling until we are near wanted resolution

            Bitmap scaledBitmap = sourceBitmap;

            // Halves both sides while width is over twice the target, e.g. 4000 wide to 900: 4000,
            // 2000, 1000, then one final scale to 900.
            while (scaledBitmap.getWidth() > renderWidth * 2) {
                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, scaledBitmap.getWidth() / 2, scaledBitmap.getHeight() / 2, true);
                Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", scaledBitmap.getWidth(), scaledBitmap.getHeight());
            }

            if (scaledBitmap.getWidth() > renderWidth) {//bitmap is still a bit bigger than we wanted

                resultBitmap = Bitmap.createScaledBitmap(scaledBitmap, renderWidth, renderHeight, true);
            } else
                resultBitmap = Bitmap.createScaledBitmap(scaledBitmap, renderWidth, renderHeight, true);
        }
        return resultBitmap;
    }
}
