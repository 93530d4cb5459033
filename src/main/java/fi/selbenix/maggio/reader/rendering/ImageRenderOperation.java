/*
 * Renders one page orientation at a requested size on the rule engine's worker and returns a
 * TiledBitmap wrapped in OperationResults. ImageRenderQueue creates each operation and attaches
 * its ImageRenderJob as user info before queuing it, and the cache and legacy tile divider are
 * read back from that job, so doOperation needs it set. Thumbnails and non-VP9 pages are decoded
 * from image files by loadBitmap, while full-size VP9 pages go through the native tiled MDF
 * renderer. Failures, including running out of memory, come back as an error result rather than as
 * a thrown exception.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageRenderOperation extends Operation {

    // *** Public instance variables *** //
    public PageOrientation   mPageOrientation;
    public int               mHeight;
    public int               mWidth;
    public int               mPurpose;

    // *** Public functions *** //
    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose) {
        super(true);
        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
    }

    /**
     * The MDF, bitmap store and text store paths all come from the page's file reference and are
     * resolved against the issue base path; when the issue has no common bitmap store path, the
     * base path itself is passed as the common path.
     */
    public static Bitmap[] renderVp9Bitmap(PageOrientation orientation, int width, int height) {
        PageFileReference ref = orientation.getPageFileReference();
        File issueBasePath = orientation.getPage().getIssue().getIssueBasePath();
        return ImageRenderQueue.drawTiledBitmapScaled(
                new File(issueBasePath, ref.getMdfPath()).getAbsolutePath(),
                new File(issueBasePath, ref.getBitmapStorePath()).getAbsolutePath(),
                new File(issueBasePath, ref.getTextStorePath()).getAbsolutePath(),
                orientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                        new File(issueBasePath, orientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() :
                        issueBasePath.getAbsolutePath(),
                width, height);
    }

    // *** Overridden functions *** //
    @Override
    public OperationResults doOperation() {
        boolean isThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);
        try {
            PageFileReference.PageFileReferenceType type = mPageOrientation.getPageFileReference().getType();
            boolean isVp9 = type == PageFileReference.PageFileReferenceType.VP9;
            // Thumbnails always take the file-decoding path, even for VP9 pages, so only full-size
            // VP9 renders reach the native renderer.
            boolean renderJpeg = isThumbnail || !isVp9;

            TiledBitmap bitmap = null;
            if (renderJpeg) {
                Bitmap[] pieces = loadBitmap(isThumbnail, getImageCache());
                if (pieces != null) {
                    // File-decoded tiles use the divider the queue chose: 1 when the size fits the
                    // canvas, 2 when it does not.
                    bitmap = new TiledBitmap(pieces, mWidth, mHeight, getLegacyTileSizeDivider());
                }
            } else {
                Bitmap[] pieces = renderVp9Bitmap(mPageOrientation, mWidth, mHeight);
                if (pieces != null) {
                    bitmap = new TiledBitmap(pieces, mWidth, mHeight, MaggioGlobals.TILE_SIZE_DIVIDER); // VP9 pages use a fixed tile divider
                }
            }
            // Either path can return null pieces, for example when decoding fails, and that is
            // reported as an error result.
            if (bitmap == null)
                return new OperationResults(new Exception("null bitmap decoded"));

            return new OperationResults(bitmap);

        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            return new OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so the catch above does not see it;
            // the caches are emptied here to free memory for later renders.
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", e);
            return new OperationResults(new Exception("Out of memory while rendering bitmap"));
        }

    }

    public ImageCache getImageCache() {
        // The cast relies on ImageRenderQueue.startJob having stored the job as this operation's
        // user info.
        ImageRenderQueue.ImageRenderJob job = (ImageRenderQueue.ImageRenderJob)getUserInfo();
        return job.imageCache;
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    public int getLegacyTileSizeDivider() {
        ImageRenderQueue.ImageRenderJob job = (ImageRenderQueue.ImageRenderJob)getUserInfo();
        return job.legacyTileSizeDivider;
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer(super.toString());
        // The size is inserted before the last two characters of the base class string rather than
        // appended at the end.
        s.insert(s.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return s.toString();
    }

    // *** Private functions *** //
    private Bitmap[] loadBitmap(boolean isThumbnail, ImageCache cache) throws IOException {
        // Get right image file
        File imageFile = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight, isThumbnail);
        String filename = imageFile.getAbsolutePath();

        int divider = getLegacyTileSizeDivider();

        // Then decode bitmap
        Bitmap[] bitmaps = new Bitmap[divider * divider];
        // With a divider of 1 the page is decoded as one bitmap in RGB_565, which uses two bytes
        // per pixel. Full-size renders are then scaled to exactly the requested size, halving
        // first while the width is more than twice the target: a 4000 px wide source for 900 px
        // goes 4000, 2000, 1000, then 900. Thumbnails keep whatever size the sampled decode
        // produced.
        if (divider == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(filename, mWidth, mHeight, cache, options);
            if (bitmap == null) {
                return null;
            }

            if (!isThumbnail) {
                bitmap = ImageRenderQueue.drawBitmapScaled(bitmap, mWidth, mHeight, true);
            }

            bitmaps[0] = bitmap;
        } else {
            // Each tile is the requested size divided by the divider, capped by the canvas limits.
            // For example, 3000 x 4000 with divider 2 gives 1500 x 2000 tiles, and each one is
            // decoded directly from its own region of the file.
            int tileWidth = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, mWidth / divider);
            int tileHeight = Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, mHeight / divider);
            BitmapTiler bitmapTiler = new BitmapTiler(mWidth, mHeight, tileWidth, tileHeight);

            ArrayList<Rect> tiles = bitmapTiler.allTiles();
            for (int i = 0; i < tiles.size(); i++) {
                bitmaps[i] = BitmapUtils.decodeBitmapRegionFromFile(filename, tiles.get(i), cache);
            }
        }

        return bitmaps;
    }

}
