/*
 * An image view that decodes a file on a background executor, bounded by the display size, and
 * shows it only when the view's shape matches its required orientation. The constructor derives
 * the decode bound from the display and orientation, then starts the load. dispose sets a flag
 * that both halves of the load task check, so a layer disposed mid-load stays empty.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Process;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.utils.BitmapUtils;

import java.io.File;
import java.util.concurrent.Executor;

@SuppressLint("ViewConstructor")
@SuppressWarnings("ViewConstructor")
public class NativeImageLayer extends AppCompatImageView implements NativeContentLayer {


    public final int mRequiredOrientation;

    /**
     * Example on a 1080 by 1920 display: LANDSCAPE bounds the decode to 1920x1080 and PORTRAIT to
     * 1080x1920. BOTH uses 1080x1080, the short side in both directions, so the image fits either
     * rotation.
     */
    public final IntSize mMaxImageSize;

    // Disposed flag skips pending image loads
    public boolean mDisposed;

    @SuppressLint("StaticFieldLeak")
    public NativeImageLayer(Context context, final String imagePath, @NativeContentLayer.ScaleType int scaleType, @Orientation int orientation, Executor executor) {
        super(context);
        mRequiredOrientation = orientation;

        IntSize resolution = Helpers.getDisplayResolution(context);
        int minDisplaySize = Math.min(resolution.width, resolution.height);
        int maxDisplaySize = Math.max(resolution.width, resolution.height);
        switch (mRequiredOrientation) {
            case LANDSCAPE:
                mMaxImageSize = new IntSize(maxDisplaySize, minDisplaySize);
                break;
            case PORTRAIT:
                mMaxImageSize = new IntSize(minDisplaySize, maxDisplaySize);
                break;
            case BOTH:
            default:
                mMaxImageSize = new IntSize(minDisplaySize, minDisplaySize);
                break;
        }

        setAdjustViewBounds(true);

        // Any value other than ASPECT_FILL, including unknown ones, falls back to fit-center.
        if (scaleType == ASPECT_FILL) {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Loading starts only after mMaxImageSize is set, because the background task reads it.
        loadImage(imagePath, executor);
    }

    @Override
    public void dispose() {
        setImageDrawable(null);
        mDisposed = true;
    }


    /**
     * Hiding uses alpha rather than visibility, so the view keeps its place in the layout either
     * way.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        @Orientation int currentOrientation;
        if (mRequiredOrientation == BOTH) {
            // Always show
            return;
        }
        // A square size such as 500x500 counts as portrait.
        if (w > h) {
            // Landscape screen
            currentOrientation = LANDSCAPE;
        } else {
            // Square and portrait
            currentOrientation = PORTRAIT;
        }

        if (currentOrientation == mRequiredOrientation) {
            setAlpha(1);
        } else {
            setAlpha(0);
        }
    }
    @SuppressLint("StaticFieldLeak")
    private void loadImage(final String path, Executor executor) {
        final AsyncTask<Void, Void, Bitmap> loadImageTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                // Creation was cancelled
                if (mDisposed) {
                    // This check only skips work when dispose ran before the task started; the
                    // check in onPostExecute catches a disposal that happens during decoding.
                    return null;
                }
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                File imageFile = new File(path);
                if (!imageFile.exists()) {
                    // Image file does not exist on disk
                    return null;
                }
                // The decode may return null, and onPostExecute then leaves the layer empty.
                return BitmapUtils.decodeSampledBitmapFromFile(imageFile,
                        mMaxImageSize.width,
                        mMaxImageSize.height);
            }

            @Override
            protected void onPostExecute(Bitmap image) {
                // Creation was cancelled
                if (mDisposed) {
                    return;
                }
                if (image != null) {
                    setImageBitmap(image);
                }
                // Otherwise leave the layer empty
            }
        };
        loadImageTask.executeOnExecutor(executor);
    }
}
