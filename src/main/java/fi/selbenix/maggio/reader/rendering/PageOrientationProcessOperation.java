/*
 * Renders the thumbnails of one page orientation and writes each one as a JPEG under the issue's
 * base folder. The constructor picks how pixels are obtained: VP9 pages are drawn straight from
 * their MDF and store files, while other pages go through a bitmap provider. When run, the
 * operation goes through processThumbnails, which skips everything once the orientation is marked
 * processed. It sets that mark only after every thumbnail was written, so any failure makes a
 * later run redo the whole list.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Generates and stores the thumbnails of a single page orientation.
 *
 */
public class PageOrientationProcessOperation extends Operation {
    public final PageOrientation mPageOrientation;
    /**
     * Stays null for VP9 pages, which the VP9 branch of processThumbnails handles without a
     * provider.
     */
    public final BitmapProvider mBitmapProvider;

    /**
     * Constructs a new page orientation operation.
     * <p/>
     * The operation is required unless the page is an ad page.
     *
     * @param pageOrientation defines the page orientation to process.
     */
    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // Ad pages are optional, while all other pages are required.
        this(pageOrientation, !pageOrientation.getPage().isAdPage());
    }

    public PageOrientationProcessOperation(PageOrientation pageOrientation, boolean isRequired) {
        super(isRequired);

        mPageOrientation = pageOrientation;

        // The VP9 check comes first, so a VP9 ad page still gets no provider; an ad page whose ad
        // is not loaded falls back to the regular page provider.
        if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9) {
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }

    // Operation

    @Override
    public int getIntraPagePriority() {
        // Thumbnail generation has priority 0 among operations for the same page.
        return 0;
    }

    @Override
    public OperationResults doOperation() {
        File baseFolder = mPageOrientation.getPage().getIssue().getIssueBasePath();
        return processThumbnails(mPageOrientation, baseFolder);
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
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

    // java.lang.Object

    @Override
    public String toString() {
        StringBuffer start = new StringBuffer(super.toString());
        StringBuilder sb = new StringBuilder();
        sb.append(", pageFile='")
          .append(mPageOrientation.getPageFileReference().getFilePath())
          .append("'");
        // The base string ends in " }", so inserting two characters from the end gives, for
        // example, "..., isCancelled=false, pageFile='p1.jpg' }".
        start.insert(start.length() - 2, sb.toString());
        return start.toString();
    }

    /**
     * Returns the first error it meets and stops there, leaving the thumbnails already written in
     * place and the orientation unmarked.
     */
    private OperationResults processThumbnails(PageOrientation pageModel, File baseFolder) {
        // Process thumbnails for orientation
        if (!pageModel.areThumbnailsProcessed()) {

            // Make thumbnails
            List<Thumbnail> thumbnails = pageModel.getThumbnails();
            for (Thumbnail thumbnail : thumbnails) {
                // Generate thumbnail
                Bitmap thumbnailBitmap;

                // A VP9 page is rendered directly at the thumbnail's width and height, with the
                // fractional part of the size truncated.
                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9) {
                    Size thumbSize = thumbnail.getSize();
                    PageFileReference fileReference = mPageOrientation.getPageFileReference();
                    File issueBasePath = mPageOrientation.getPage().getIssue().getIssueBasePath();
                    File mdfFile = new File(issueBasePath, fileReference.getMdfPath());
                    File bmpStoreFile = new File(issueBasePath, fileReference.getBitmapStorePath());
                    File textStoreFile = new File(issueBasePath, fileReference.getTextStorePath());
                    // Without a common bitmap store path, the issue base folder is passed in its
                    // place.
                    File commonBitmapStoreFolder = mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null
                            ? new File(issueBasePath, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath())
                            : issueBasePath;
                    thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(
                            mdfFile.getAbsolutePath(),
                            bmpStoreFile.getAbsolutePath(),
                            textStoreFile.getAbsolutePath(),
                            commonBitmapStoreFolder.getAbsolutePath(),
                            (int)thumbSize.width, (int)thumbSize.height
                    );
                } else {
                    // The provider is asked for the decoded bitmap again for each thumbnail; a
                    // null result fails the whole operation.
                    Bitmap decodedImage = mBitmapProvider.getBitmap();
                    if (decodedImage == null) {
                        return new OperationResults(new Exception("decoding image returned null"));
                    }
                    // The provider derives the drawn size from both the decoded image and the
                    // target thumbnail size, so it may differ from the thumbnail size.
                    Size size = mBitmapProvider.getScaledSize(decodedImage, thumbnail.getSize());
                    thumbnailBitmap = ImageRenderQueue.drawBitmapScaled(
                            decodedImage, (int) size.width, (int) size.height, false
                    );
                }

                // Store thumbnail
                File file = new File(baseFolder, thumbnail.getFileReference().getFilePath());
                // Any existing thumbnail file is removed first, so a stale image is not kept once
                // the new one is written.
                if (file.exists()) { file.delete(); }
                AtomicFile thumbnailFile = new AtomicFile(file);
                FileOutputStream thumbnailStream = null;
                try {
                    // AtomicFile writes to a separate file and only replaces the target when
                    // finishWrite succeeds.
                    thumbnailStream = thumbnailFile.startWrite();
                    thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 90, thumbnailStream);
                    thumbnailFile.finishWrite(thumbnailStream);
                } catch (IOException e) {
                    Log.error(e);
                    // On an I/O error the partial write is dropped before the failure is reported.
                    IOUtils.failSilently(thumbnailFile, thumbnailStream);
                    return new OperationResults(new Exception(e));
                }
            }

            // Mark as processed
            pageModel.setThumbnailsProcessed(true);
        }

        // A success carries a new plain Object, so listeners get a non-null value but no actual
        // data from it.
        return new OperationResults(new Object());
    }
}
