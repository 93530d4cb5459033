/*
 * All methods are static and read image files by path. decodeSampledBitmapFromFile reads the
 * header first and passes its size to calculateInSampleSize before the full decode, so only the
 * subsampled pixels are decoded. decodeBitmapRegionFromFile instead decodes one rectangle at full
 * resolution.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.IOException;

/**
 * Decoding of page image files.
 */
public class BitmapUtils {

    /**
     * Reads only the image header. Throws when the file is missing or not a decodable image.
     */
    public static IntSize decodeSizeFromBitmapFile(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth and
        // outHeight. These are -1 when the file cannot be read, which the check below turns into
        // an IOException.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Cannot read image size of '" + path + "'");
        }
        return new IntSize(options.outWidth, options.outHeight);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size, e.g. 4000x3000
     * for 900x700 gives 4 (1000x750).
     */
    public static int calculateInSampleSize(int width, int height, int requestedWidth, int requestedHeight) {
        int inSampleSize = 1;
        // Doubles only while the next halving still meets both requested sizes. For example, a
        // 3000x2000 image for 1000x1000 gives 2 (1500x1000), because 750x500 would be too small.
        while (width / (inSampleSize * 2) >= requestedWidth && height / (inSampleSize * 2) >= requestedHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file subsampled to about the requested size, never below it, with the given
     * options. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int requestedWidth, int requestedHeight, ImageCache cache, BitmapFactory.Options options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        // The caller's options object is changed in place and keeps this sample size afterwards.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, requestedWidth, requestedHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the part of the image file inside rect, in the file's pixels.
     */
    public static Bitmap decodeBitmapRegionFromFile(String path, Rect rect, ImageCache cache) throws IOException {
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha, which halves the
            // memory of each region.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return decoder.decodeRegion(rect, options);
        } finally {
            // In finally, so the decoder's native memory is freed even when decodeRegion throws,
            // for example for a rect outside the image.
            decoder.recycle();
        }
    }
}
