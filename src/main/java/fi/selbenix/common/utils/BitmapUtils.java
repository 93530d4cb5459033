package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;

import java.io.File;

public class BitmapUtils {

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int rawHeight = options.outHeight;
        final int rawWidth = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x700 request halves to 2000x1500. The loop gives
        // 1, then 2, then 4, and stops at 4 because 1500/4 < 700. Dimensions are kept at or above
        // the request.
        if (rawHeight > reqHeight || rawWidth > reqWidth) {
            final int halfHeight = rawHeight / 2;
            final int halfWidth = rawWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        final String path = file.getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
        // filled.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        boolean decodeOk = false;
        Bitmap bitmap = null;
        // Each OutOfMemoryError doubles the sample size and retries. There is no upper bound, so
        // the loop only ends when a decode returns; a null bitmap for an unreadable file also
        // counts as success.
        while(!decodeOk) {
            try {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                decodeOk = true;
            }
            catch (OutOfMemoryError oom) {
                Log.error("Out of memory while loading image! Trying again with a bigger sample size.");

                System.gc();
                options.inSampleSize *= 2;
            }
        }

        return bitmap;
    }

}
