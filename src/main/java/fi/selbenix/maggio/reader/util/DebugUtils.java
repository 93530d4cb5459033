/*
 * Debug helper that paints a text label onto a bitmap, logging rather than throwing when drawing
 * fails.
 */
package fi.selbenix.maggio.reader.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import fi.selbenix.common.Log;

public class DebugUtils {
    /**
     * Draws the message in red text at the centre of the provided bitmap.
     */
    public static void writeBitmap(final Bitmap bitmap, final String message) {
        try {
            // Canvas needs a mutable bitmap; an immutable one throws here, and the exception is
            // only logged.
            final Canvas canvas = new Canvas(bitmap);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffff0000);
            paint.setTextSize(100f);

            canvas.drawText(message,
                    bitmap.getWidth() / 2,
                    bitmap.getHeight() / 2,
                    paint);
        } catch (final Exception e) {
            Log.error("write bitmap failed: " + e);
        }
    }

}
