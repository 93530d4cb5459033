/*
 * Holds the device's screen sizes and dpi and works out how far zoomed pages may be rendered. The
 * constructor computes a memory-based limit once, from the portrait size and the heap limit passed
 * in. getMaxZoomedRenderScaleFactor then caps a per-page view scale, derived from page and image
 * sizes, at that limit.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Size;

public class DisplayEnvironment {
    public final Size mScreenPortraitSize;
    public final Size mScreenLandscapeSize;
    public final float mMaxZoomedRenderScaleFactor;
    public final float mDeviceDpi;

    public DisplayEnvironment(int width, int height, int landscapeWidth, int landscapeHeight, long maxMemory, float deviceDpi) {
        mScreenPortraitSize = new Size(width, height);
        mScreenLandscapeSize = new Size(landscapeWidth, landscapeHeight);
        mDeviceDpi = deviceDpi;
        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize, maxMemory);
        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor + ", based on max memory: " + (maxMemory / 1024 / 1024));
    }

    /**
     * Tries whole scales from 2 to 8 and keeps the largest whose estimate fits in two thirds of
     * maxMemory. The estimate is four screen-size buffers plus two scaled buffers. Example: a
     * 1000x2000 screen needs 4,000,000 bytes per screen buffer; scale 2 adds 2x16,000,000 for
     * 48,000,000, which fits a 96,000,000 limit (budget 64,000,000); scale 3 needs
     * 16,000,000+72,000,000, so 2 is returned. If scale 2 does not fit, 1 is returned.
     */
    public static float calculateMaxZoomedRenderScaleFactor(Size screenSize, long maxMemory) {
        float maxUsedMemory = 0.66666667f;
        float minScaleFactor = 1.0f;
        float maxScaleFactor = 8.0f;
        long maxMem = (long) (((float) maxMemory * maxUsedMemory));
        float largestFittingScale = 1.0f;
        for (int i = 2; i <= maxScaleFactor; ++i) {
            int minSize = calculateImageByteSize(screenSize, minScaleFactor);
            int maxSize = calculateImageByteSize(screenSize, (float) i * minScaleFactor);
            long usageEstimate = (4 * minSize) + (2 * maxSize);

            if (usageEstimate > maxMem) {
                // This scale would not fit in memory; keep the largest one that did
                break;
            } else {
                largestFittingScale = (float) i;
            }
        }
        return largestFittingScale;
    }

    /**
     * Assumes 2 bytes per pixel; the float-to-int cast drops fractions and clamps anything above
     * Integer.MAX_VALUE.
     */
    public static int calculateImageByteSize(Size screenSize, float scaleFactor) {
        int memPerPixel = 2;

        float scaledWidth = screenSize.width * scaleFactor;
        float scaledHeight = screenSize.height * scaleFactor;

        return (int) (scaledWidth * scaledHeight * memPerPixel);
    }

    /**
     * Never returns more than the memory-based limit from the constructor, whatever the hint.
     */
    public float getMaxZoomedRenderScaleFactor(float maxZoomedRenderScaleFactorHint, Size pageSize, Size pageImageSize, float devicePixelRatio) {
        float maxZoomedViewScaleFactor = getMaxZoomedViewScaleFactor(maxZoomedRenderScaleFactorHint, pageSize, pageImageSize, devicePixelRatio);
        return Math.min(mMaxZoomedRenderScaleFactor, maxZoomedViewScaleFactor);
    }

    /**
     * With a page size, the factor (the hint if positive, else 1) is multiplied by the page's
     * physical width (points at 72 per inch) over the image's physical width at device dpi.
     * Example: a 720-point page and a 1200-pixel image at 400 dpi give 10/3 inches, so a factor of
     * 1 becomes about 3.33. Without a page size, a positive hint is returned, or else
     * devicePixelRatio. pageImageSize must be non-null whenever pageSize is.
     */
    public float getMaxZoomedViewScaleFactor(float maxZoomedViewScaleFactorHint, Size pageSize, Size pageImageSize, float devicePixelRatio) {
        float maxZoomedViewScaleFactor = 1.0f;

        if (pageSize != null) {
            // Page width is given in points (72 per inch)
            float pageInches = pageSize.width / 72.0f;
            float imageInches = pageImageSize.width / mDeviceDpi;
            if (maxZoomedViewScaleFactorHint > 0) {
                maxZoomedViewScaleFactor = maxZoomedViewScaleFactorHint;
            }
            return maxZoomedViewScaleFactor * (pageInches / imageInches);
        } else {
            if (maxZoomedViewScaleFactorHint > 0) {
                return maxZoomedViewScaleFactorHint;
            } else {
                return devicePixelRatio;
            }
        }
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }
}
