/*
 * Holds compile-time rendering flags and limits, plus a static CANVAS holder that decides whether
 * a bitmap of a given size may be created. CANVAS combines device info set by Maggio's constructor
 * (the low-memory flag and screen resolution) with the maximum bitmap dimensions read from the
 * first Canvas passed to init. Until init has recorded a width, getMaxBitmapSize falls back to
 * asking EGL for the largest pbuffer width among the display's configs.
 */
package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface MaggioGlobals {

    boolean DEBUG = false;

    boolean ENABLE_BITMAP_CACHING = true;
    boolean RECYCLE_BITMAPS = true;

    int MAX_RENDER_SIZE = 4096;

    int TILE_SIZE_DIVIDER = 8;
    int LEGACY_TILE_SIZE_DIVIDER = 2;

    /**
     * DEBUG && false is always false, whatever DEBUG is set to.
     */
    boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = DEBUG && false;

    /**
     * A class nested in an interface is implicitly public and static, so this state is global to
     * the process.
     */
    class CANVAS {
        public static boolean sIsLowMemoryDevice;
        public static DisplayResolution sDisplayResolution;
        public static int MAX_BITMAP_WIDTH;
        public static int MAX_BITMAP_HEIGHT;
        public static int MAX_TEXTURE_SIZE;

        public static void init(Canvas canvas) {
            // Only a canvas seen while no width is recorded sets the limits; if that canvas
            // reports a width of 0, a later call tries again.
            if (MAX_BITMAP_WIDTH == 0) {
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            }
        }

        public static boolean isWithinMaxDimensions(int width, int height) {
            // Enforce low memory constraints on low memory devices.
            if (sIsLowMemoryDevice && sDisplayResolution != null) {
                // A size is rejected only when it exceeds the screen in both width and height for
                // an orientation. For a 1080x1920 portrait screen, 1200x1000 exceeds the width but
                // not the height, so the portrait test passes.
                boolean exceedsPortraitDimens =
                        width  > sDisplayResolution.portraitScreenWidth  &&
                        height > sDisplayResolution.portraitScreenHeight;
                boolean exceedsLandscapeDimens =
                        width  > sDisplayResolution.landscapeScreenWidth &&
                        height > sDisplayResolution.landscapeScreenHeight;
                if(exceedsPortraitDimens || exceedsLandscapeDimens) {
                    return false;
                }
            }

            // Enforce GPU constraints
            if(MAX_BITMAP_WIDTH ==0 && MAX_BITMAP_HEIGHT == 0) {
                return true;
            } else if(width > MAX_BITMAP_WIDTH || height > MAX_BITMAP_HEIGHT) {
                return false;
            }

            return true;
        }

        public static void setDeviceInfo(boolean isLowMemoryDevice, @NonNull DisplayResolution displayResolution) {
            sIsLowMemoryDevice = isLowMemoryDevice;
            sDisplayResolution = displayResolution;
        }

        public static int getMaxTextureSize() {
            // A nonzero MAX_TEXTURE_SIZE skips the EGL query.
            if(MAX_TEXTURE_SIZE != 0) {
                return MAX_TEXTURE_SIZE;
            }

            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            // The display must be initialized before configs can be queried; the version numbers
            // written into the array are ignored.
            egl10.eglInitialize(display, new int[2]);

            int[] configsCount = new int[1];
            // The first call, with a null array, only fills in the config count; the second call
            // fills an array of that size.
            egl10.eglGetConfigs(display, null, 0, configsCount);

            EGLConfig[] configs = new EGLConfig[configsCount[0]];
            egl10.eglGetConfigs(display, configs, configsCount[0], configsCount);

            int[] value = new int[1];
            int maxSize = 0;

            // Keeps the largest EGL_MAX_PBUFFER_WIDTH over all configs; with no configs the result
            // stays 0.
            for (int i = 0; i < configsCount[0]; i++) {
                egl10.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if(maxSize < value[0]) {
                    maxSize = value[0];
                }
            }

            // The display connection is terminated once the value has been read.
            egl10.eglTerminate(display);

            return maxSize;
        }

        public static boolean isInitialized() {
            // Only the width is checked; init sets width and height together.
            return (MAX_BITMAP_WIDTH != 0);
        }

        /**
         * Returns the width limit once init has run, otherwise the EGL pbuffer width.
         */
        public static int getMaxBitmapSize() {
            if (isInitialized()) {
                return MAX_BITMAP_WIDTH;
            } else {
                return getMaxTextureSize();
            }
        }


    }
}
