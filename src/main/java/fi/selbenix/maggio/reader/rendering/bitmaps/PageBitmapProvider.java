/*
 * Loads a regular page image from disk, with the path built by joining the issue's base directory
 * and the page file reference's relative path, and decodes it at reduced size and colour depth.
 * getScaledSize hands back the caller's fallback unchanged, so layout uses whatever size the
 * caller supplies.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PageBitmapProvider implements BitmapProvider {
    public final PageOrientation mPageOrientation;

    public PageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        final String filename = mPageOrientation.getPage().getIssue().getIssueBasePath().getAbsolutePath() + File.separator +
                mPageOrientation.getPageFileReference().getFilePath();

        Log.info("Getting bitmap for '" + filename + "'.");

        Bitmap bitmap = null;
        BufferedInputStream bufferedInput = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filename);
            bufferedInput = new BufferedInputStream(stream);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample size 2 halves each dimension, so a 2000x3000 page decodes to 1000x1500, a
            // quarter of the pixels; RGB_565 stores each pixel in 2 bytes with no alpha, about 3
            // MB here.
            options.inSampleSize = 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // decodeStream returns null when the data cannot be decoded, and that null is passed
            // through to the caller just like a missing file.
            bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
        } catch (final FileNotFoundException e) {
            Log.error(e);
        } finally {
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (final IOException e) {
                Log.error(e);
            }
        }

        return bitmap;
    }

    @Override
    public Size getScaledSize(Bitmap bitmap, Size fallback) {
        return fallback;
    }
}
