/*
 * Shows one page of an issue as a ViewGroup whose content is a tiling image view, or an ad view
 * for interactive ad pages. set() binds a page model and orientation and registers for that
 * orientation's processing events. setImageSize, appearance callbacks and those events call
 * startRenderingImage, which asks the ImageRenderQueue for thumbnail or normal-size renders. The
 * queue answers through onRenderImage with reference-counted tiled bitmaps; kept ones are retained
 * into two holders and released on page change, detach, dispose, recycle or finalize. Touch events
 * forwarded by the spread view are turned into link taps that open URLs and report analytics.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ViewGroup;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Registers itself as a PageOrientation listener in set() and unregisters in
 * clearThumbnailProcessingListening, so it must stay registered to only one orientation at a time.
 */
@SuppressLint("ViewConstructor")
public class PageView extends ViewGroup implements ImageRenderQueue.RenderListener, PageOrientation.Listener {

    /**
     * Notified only from didAppear; may be null.
     */
    public PageViewPuzzlesManager mPageViewPuzzlesManager;
    /**
     * Stored and returned for other code; not read inside this view.
     */
    public ArrayList<MraidWebViewWrapper> mWebViewWrappers;
    public IssueViewModel mIssue;
    public PageViewModel mPage;
    public String mIssuePresentationIdentifier;
    /**
     * Used only to pick the thumbnail size in optimalThumbnailSize.
     */
    public Orientation mSpreadOrientation;
    /**
     * Selects which PageOrientation of mPage supplies links, processing events and render
     * requests.
     */
    public Orientation mPageOrientation;
    /**
     * Set to null by recycle after its renders are cancelled; render paths assert it is non-null.
     */
    public ImageRenderQueue mImageRenderQueue;
    public final TilingImageView mImageView;
    public boolean mAppeared;
    /**
     * Normal-size render retained in onRenderImage; released before being replaced or dropped.
     */
    public ReferenceCount<TiledBitmap> mBitmapHolder;
    /**
     * Thumbnail-size render; kept while the view is off screen so didDisappear can show it instead
     * of the normal image.
     */
    public ReferenceCount<TiledBitmap> mThumbnailBitmapHolder;
    /**
     * Becomes true when takeBitmap shows a bitmap and false when the page or orientation changes;
     * it gates re-rendering in several places.
     */
    public boolean mHasImage;
    /**
     * Width of the last bitmap whose size was applied in takeBitmap; -1 means none yet, and it is
     * compared with mImageSize.width to decide on re-rendering.
     */
    public int mCurrentImageWidth;
    public IntSize mImageSize;
    /**
     * Requested purpose; its size part (thumbnail or normal) chooses the render path in
     * startRenderingImage and which results onRenderImage accepts.
     */
    public int mImagePurpose;
    /**
     * Each holder here is released and the set emptied by clearImageViewTiles.
     */
    public final Set<ReferenceCount<TiledBitmap>> mTiles = new HashSet<>();
    /**
     * Set by dispose so later render results are rejected in onRenderImage.
     */
    public boolean mDisposed = false;
    /**
     * Render results that arrive while detached are dropped rather than retained.
     */
    public boolean mAttachedToWindow = false;
    /**
     * Only interactive views create ad views and handle link taps.
     */
    public boolean mInteractive;
    /*
        Link handling
     */
    public boolean mHandleLinks;
    /**
     * True from a single-pointer down until a second pointer, a move beyond the threshold, or a
     * cancel.
     */
    public boolean mCanHandleLinkTap;
    /**
     * Down event kept to measure movement against; cleared on up and cancel.
     */
    public MotionEvent mInitialSpreadViewTouchEvent;
    public AdView mAdView;
    public final AdManager mAdManager;

    public static long sInstanceCount = 0;

    public PageView(Context context, ImageRenderQueue imageRenderQueue, String issuePresentationIdentifier) {
        super(context);

        // With no image and no page this chooses the white background.
        updateBackgroundColor(false, null);

        mAdManager = Maggio.getInstance().getAdManager();

        mImageRenderQueue = imageRenderQueue;

        mIssuePresentationIdentifier = issuePresentationIdentifier;

        mImageView = new TilingImageView(context);

        mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Debug-only tint that makes the image view's bounds visible.
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS == true) {
            mImageView.setBackgroundColor(0x88000000);
        }
        addView(mImageView);
    }

    /**
     * Rebinds the view to a page. A change only in spreadOrientation returns early, so
     * mSpreadOrientation is stored only when page, page orientation or interactive differs.
     */
    public void set(PageViewModel page,
                    Orientation pageOrientation, Orientation spreadOrientation, boolean interactive) {
        if (mPage == page &&
                mPageOrientation == pageOrientation &&
                mInteractive == interactive) {
            return;
        }
        boolean pageChanged = mPage != page;
        // On a new page or orientation, the shown image, tiles and both holders are dropped and
        // pending renders for this view cancelled, so nothing drawn or delivered for the old page
        // remains; -1 marks that no image width is known.
        if (pageChanged == true || mPageOrientation != pageOrientation) {
            clearImageViewImage();
            clearImageViewTiles(true);
            releaseBitmapHolder();
            releaseThumbnailBitmapHolder();
            mHasImage = false;
            mImageSize = null;
            mCurrentImageWidth = -1;
            updateBackgroundColor(false, page);
            if (Log.isDebug() == true) {
                Log.debug("size changed, cancelling jobs on renderer: " + mImageRenderQueue);
            }
            if (mImageRenderQueue != null) {
                mImageRenderQueue.cancelRenderings(this);
            }
        } else {
            // Same page and orientation, so only the interactive flag changed: the image is kept
            // and only the background is refreshed.
            updateBackgroundColor(mHasImage, page);
        }

        // update ad view
        if ((pageChanged == true || page.isAdPage() == false)) {
            removeAdView();
        }

        mInteractive = interactive;

        // Must run before mPage and mPageOrientation are overwritten, because
        // clearThumbnailProcessingListening reads them to find the old orientation.
        if (mPage != null) {
            clearThumbnailProcessingListening();
        }
        mPage = page;
        mIssue = page.getIssue();
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;
        mPage.getPageOrientation(pageOrientation).addListener(this);

        // An ad view is built only for interactive ad pages and only when none exists yet.
        if (mPage.isAdPage() == true && mInteractive == true && mAdView == null) {
            createAdView();
        }

        // True only when interactive and the current orientation has at least one link.
        mHandleLinks = mInteractive && mPage.getPageOrientation(mPageOrientation).getLinks() != null && mPage.getPageOrientation(mPageOrientation).getLinks().size() > 0;
    }

    public IntSize getImageSize() {
        return mImageSize;
    }

    public void setImageSize(int width, int height, int imagePurpose) {
        IntSize imageSize = new IntSize(width, height);
        setImageSize(imageSize, imagePurpose);
    }

    /**
     * Returns early when the size and purpose are unchanged and an image is already shown;
     * otherwise pending renders are cancelled and new ones started. The debug log prints the
     * previous purpose because mImagePurpose is assigned afterwards.
     */
    public void setImageSize(IntSize imageSize, int imagePurpose) {
        if (Log.isDebug() == true) {
            Log.debug("setImageSize: " + imageSize + ", imagePurpose: " + ImagePurpose.toString(mImagePurpose));
        }
        if (mImageSize != null && mImageSize.equals(imageSize) && mImagePurpose == imagePurpose && mHasImage == true) {
            return;
        }
        Assertions.assertTrue(mImageRenderQueue != null);
        mImageRenderQueue.cancelRenderings(this);
        mImagePurpose = imagePurpose;
        mImageSize = imageSize;
        startRenderingImage();
    }

    /**
     * Parameters arrive as left, right, top, bottom and are forwarded in left, top, right, bottom
     * order.
     */
    public void setVisibleRect(int left, int right, int top, int bottom) {
        mImageView.setVisibleRect(left, top, right, bottom);
    }

    /**
     * Main-thread only. Unlike dispose, it drops the queue reference and the drawable but does not
     * clear tiles or set mDisposed.
     */
    public void recycle() {
        Log.verbose(toString());
        Assertions.assertMainThread();
        if (mImageRenderQueue != null) {
            mImageRenderQueue.cancelRenderings(this);
            mImageRenderQueue = null;
        }
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
        removeAdView();
        clearImageViewImage();
        clearThumbnailProcessingListening();
    }

    private void clearImageViewImage() {
        mImageView.setImageDrawable(null);
    }

    /**
     * Every holder in mTiles is released once and the set emptied, so a second call releases
     * nothing.
     */
    private void clearImageViewTiles(boolean removeTiles) {
        mImageView.clearTiles(removeTiles);

        Set<ReferenceCount<TiledBitmap>> tiles = mTiles;
        for (ReferenceCount<TiledBitmap> holder : tiles) {
            holder.release();
        }
        tiles.clear();
    }

    /**
     * Releases bitmaps if the view is collected without detach or dispose; super.finalize runs in
     * finally even when releasing throws.
     */
    @Override
    public void finalize() throws Throwable {
        try {
            releaseAllBitmaps();
        } finally {
            super.finalize();
        }
    }

    /**
     * Unregisters only after set() has stored both a page and an orientation.
     */
    private void clearThumbnailProcessingListening() {
        if (mPage != null && mPageOrientation != null) {
            PageOrientation pageOrientation = mPage.getPageOrientation(mPageOrientation);
            pageOrientation.removeListener(this);
        }
    }

    /**
     * Children are placed at the view's own origin with its size; for example bounds 100,50 to
     * 500,650 lay children out at 0,0 to 400,600.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int l = 0;
        int t = 0;
        int r = right - left;
        int b = bottom - top;
        mImageView.layout(l, t, r, b);
        if (mAdView != null) {
            mAdView.layout(l, t, r, b);
        }
    }

    /**
     * Takes the spec sizes whatever their mode, and measures every child exactly to that size.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
        mImageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        if (mAdView != null) {
            mAdView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    /**
     * Clears the drawable and releases all bitmaps; with mAttachedToWindow false, renders arriving
     * later are ignored.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        clearImageViewImage();
        Log.verbose(toString());
        releaseAllBitmaps();
    }

    /**
     * Hands this canvas to the shared MaggioGlobals.CANVAS before drawing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        MaggioGlobals.CANVAS.init(canvas);
        super.onDraw(canvas);
    }

    /**
     * Runs once per appearance thanks to mAppeared. Setting mAppeared before startRenderingImage
     * lets renderPageIfNeeded request the normal-size image, which it refuses while not appeared.
     */
    public void didAppearOnSpread() {
        if (mAppeared == true) {
            return;
        }

        mAppeared = true;
        
        if (mAdView != null) {
            mAdView.didAppear();
        }
        
        Assertions.assertTrue(mPage != null);
        Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did appear, '" + this + "'.");

        startRenderingImage();
    }

    /**
     * Independent of mAppeared; only the puzzles manager is told.
     */
    public void didAppear() {
        PageViewPuzzlesManager pageViewPuzzlesManager = mPageViewPuzzlesManager;
        if (pageViewPuzzlesManager != null) {
            pageViewPuzzlesManager.puzzlesDidAppear();
        }
    }

    /**
     * Runs once per disappearance; the counterpart of didAppearOnSpread.
     */
    public void didDisappear() {
        if (mAppeared == false) {
            return;
        }
        mAppeared = false;

        Assertions.assertTrue(mPage != null);
        Log.debug("APPEARANCE: PageView with page index " + mPage.getIndexInIssue() + " did disappear, '" + this + "'.");
        
        if (mAdView != null) {
            mAdView.didDisappear();
        }

        // Only the displayed content switches; the normal-size holder stays retained until it is
        // replaced or released.
        if (mThumbnailBitmapHolder != null) {
            // use less memory while we are not appeared: use only thumnail version
            takeBitmap(mThumbnailBitmapHolder, true);
        }
    }

    /**
     * Unlike recycle, the queue reference is kept, but mDisposed makes onRenderImage reject any
     * result still in flight.
     */
    public void dispose() {
        Log.verbose(toString());
        releaseAllBitmaps();
        removeAdView();

        if (mImageRenderQueue != null) {
            mImageRenderQueue.cancelRenderings(this);
        }

        mDisposed = true;
    }

    /**
     * Requests a thumbnail in two cases, both needing processed thumbnails: a thumbnail purpose on
     * a page with an ad ID but no slot ad flight, or a normal purpose while nothing is shown yet,
     * so a quick preview appears first. The size comes from optimalThumbnailSize, not mImageSize.
     */
    private void renderThumbnailIfNeeded(PageOrientation pageOrientation, boolean needsThumbnail, boolean hasAd, boolean hasSlotAd) {
        boolean render = (needsThumbnail == true && hasAd == true && hasSlotAd == false && pageOrientation.areThumbnailsProcessed())
                || (needsThumbnail == false && mHasImage == false && pageOrientation.areThumbnailsProcessed());
        boolean needsRender = render;
        if (needsRender == true) {
            Assertions.assertTrue(mPage != null);
            Log.debug("render thumbnail size image for pageIndex: " + mPage.getIndexInIssue());
            Size optimalThumbnailSize = optimalThumbnailSize();
            if (optimalThumbnailSize == null) {
                Log.warn("Size is null.");
                return;
            }
            IntSize size = optimalThumbnailSize.getIntSize();
            // Keeps the rest of the requested purpose but marks the size as thumbnail.
            int purpose = ImagePurpose.withSizeThumbnail(mImagePurpose);
            Assertions.assertTrue(mImageRenderQueue != null);
            mImageRenderQueue.renderImage(this, pageOrientation, size, purpose);
        }
    }

    /**
     * Skipped for any ad page. A thumbnail purpose renders at mImageSize once thumbnails are
     * processed; a normal purpose needs the large image processed and the view appeared. Example:
     * normal purpose, large image processed, mAppeared false, so nothing is requested until
     * didAppearOnSpread.
     */
    private void renderPageIfNeeded(PageOrientation pageOrientation, boolean needsThumbnail, boolean isAdPage) {
        boolean render = (needsThumbnail == true && pageOrientation.areThumbnailsProcessed())
                || (needsThumbnail == false && pageOrientation.isLargeImageProcessed() && mAppeared == true);
        boolean needsRender = isAdPage == false && render;
        if (needsRender == true) {
            Assertions.assertTrue(mPage != null);
            Log.debug("render normal size image for pageIndex: " + mPage.getIndexInIssue());
            Assertions.assertTrue(mImageRenderQueue != null);
            int purpose = needsThumbnail ? ImagePurpose.withSizeThumbnail(mImagePurpose) : ImagePurpose.withSizeNormal(mImagePurpose);
            mImageRenderQueue.renderImage(this, pageOrientation, mImageSize, purpose);
        }
    }

    /**
     * Resolves the page again through the issue by index and renders from that orientation;
     * nothing is requested until a size has been set.
     */
    private void startRenderingImage() {
        Assertions.assertTrue(mIssue != null);
        Assertions.assertTrue(mPage != null);
        Assertions.assertTrue(mPageOrientation != null);

        PageViewModel page = mIssue.getPage(mPage.getIndexInIssue());
        PageOrientation pageOrientation = page.getPageOrientation(mPageOrientation);
        if (mImageSize == null) {
            return;
        }

        boolean needsThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        boolean hasAd = mPage.getAdID() != null;
        boolean hasSlotAd = mPage.getSlotAdFlight() != null;
        renderThumbnailIfNeeded(pageOrientation, needsThumbnail, hasAd, hasSlotAd);
        // Ad pages are those with an ad ID or a slot ad flight; for them only the thumbnail path
        // can render.
        renderPageIfNeeded(pageOrientation, needsThumbnail, hasAd || hasSlotAd);
    }

    /**
     * Results rejected before retain need no release; after retain, every rejecting path releases
     * the bitmap once, and an accepted bitmap is owned by a holder that releases it later.
     */
    @Override
    public void onRenderImage(PageOrientation pageOrientation, int width, int height, ReferenceCount<TiledBitmap> bitmap, int imagePurpose, boolean isFromCache) {
        if (mIssue == null || bitmap == null) {
            Log.error("no issue or bitmap null, skipping, mIssue: " + mIssue);
            return;
        }
        if (mDisposed == true) {
            Log.debug("View has been disposed: " + toString());
            return;
        }
        if (mAttachedToWindow == false) {
            Log.debug("View isn't attached to window, ignoring: " + toString());
            return;
        }
        // Retained before the checks below so the bitmap stays valid while it is inspected and
        // possibly kept.
        bitmap.retain();

        Log.verbose("Retain image " + bitmap.getObject().toString() + ", " + toString());

        TiledBitmap tiledBitmap = bitmap.getObject();

        if (Log.isDebug() == true) {
            Log.debug("onRenderImage, " +
                    ", pageIndex: " + pageOrientation.getPage().getIndexInIssue() +
                    ", imagePurpose: " + ImagePurpose.toString(imagePurpose) +
                    ", width: " + width +
                    ", height: " + height +
                    ", bitmap: " + tiledBitmap.width + "x" + tiledBitmap.height +
                    ", isFromCache: " + isFromCache);
        }


        PageViewModel page = getPage();
        // we got this image for a different page or orientation; ignore
        if (page == null || pageOrientation.getPage() != page.getPage() || pageOrientation.getOrientation() != mPageOrientation) {
            Log.verbose("Not using image: " + toString());
            bitmap.release();
            if (Log.isDebug() == true) {
                Log.debug("page or orientation changed, not using this image");
            }
            return;
        }

        int w = tiledBitmap.width;
        int h = tiledBitmap.height;
        boolean needsThumbnail = ImagePurpose.isSizeThumbnail(imagePurpose);

        // When tiles are enabled, a thumbnail arrives and a normal-size holder exists, the
        // existing normal image and its tiles are kept rather than cleared.
        boolean useTiledBitmap = mImageView.isTilesEnabled() == true && needsThumbnail == true && mBitmapHolder != null;
        Assertions.assertTrue(mImageSize != null);
        // we already have a new image
        if (mHasImage == true && mCurrentImageWidth >= w && mImageSize.equals(w, h) == false && useTiledBitmap == false) {
            if (Log.isDebug() == true) {
                Assertions.assertTrue(mPage != null);
                Log.warn("image received not of expected size, not using this image, pageIndex: " + mPage.getIndexInIssue() + ", mCurrentImageWidth: " + mCurrentImageWidth + ", mImageSize: " + mImageSize + ", new size: " + w + "x" + h);
            }
            bitmap.release();
            return;
        }

        // A normal-size result for a normal request is not kept while the view is off screen,
        // saving memory.
        if (ImagePurpose.isSizeThumbnail(mImagePurpose) == false && needsThumbnail == false && mAppeared == false) {
            Log.debug("not using this image, 'not appeared'");
            Log.verbose("Releasing because not appeared " + toString());
            bitmap.release();
            return;
        }

        // The old normal holder and tiles go before the new bitmap is stored; a thumbnail result
        // replaces only the old thumbnail, and when tiles are reused mBitmapHolder is not
        // overwritten.
        if (useTiledBitmap == false) {
            releaseBitmapHolder();
            clearImageViewTiles(true);
        }
        if (needsThumbnail == true) {
            releaseThumbnailBitmapHolder();
            mThumbnailBitmapHolder = bitmap;
        } else {
            mBitmapHolder = bitmap;
        }
        // Thumbnail results are shown with hideEdges set.
        takeBitmap(bitmap, needsThumbnail);

    }

    /**
     * Reacts only to the orientation it is showing, compared by identity.
     */
    @Override
    public void onPageOrientationThumbnailsProcessed(PageOrientation pageOrientation) {
        if (mPage == null || mPageOrientation == null) {
            return;
        }
        if (pageOrientation == mPage.getPageOrientation(mPageOrientation)) {
            startRenderingImage();
        }
    }

    @Override
    public void onPageOrientationLargeImageProcessed(PageOrientation pageOrientation) {
        if (mPage == null || mPageOrientation == null) {
            return;
        }
        if (pageOrientation == mPage.getPageOrientation(mPageOrientation)) {
            Assertions.assertTrue(mImageSize != null);
            // Re-renders only when nothing is shown or the shown width is below the requested
            // width; for example a 200-wide preview with 800 requested triggers a render.
            if (mHasImage == false || mCurrentImageWidth < mImageSize.width) {
                startRenderingImage();
            }
        }
    }

    /**
     * With hideEdges and a single bitmap, that bitmap is shown directly. Otherwise bitmaps form a
     * divider by divider grid in row order: a 1000x1400 image with divider 2 gives 500x700 tiles,
     * and index 3 maps to x 1, y 1, rect 500,700 to 1000,1400.
     */
    private void takeBitmap(ReferenceCount<TiledBitmap> bitmap, boolean hideEdges) {
        TiledBitmap tiledBitmap = bitmap.getObject();
        boolean isThumbnail = ImagePurpose.isSizeThumbnail(mImagePurpose);
        mHasImage = true;
        int width;
        int height;
        if (hideEdges == true && tiledBitmap.bitmaps.length == 1) {
            Bitmap bmp = tiledBitmap.bitmaps[0];
            width = bmp.getWidth();
            height = bmp.getHeight();
            mImageView.setImageBitmap(bmp);
        } else {
            Bitmap[] bitmaps = tiledBitmap.bitmaps;
            width = tiledBitmap.width;
            height = tiledBitmap.height;
            int divider = tiledBitmap.divider;
            int tileWidth = width/divider;
            int tileHeight = height/divider;
            for (int index = 0; index < bitmaps.length; index++)
            {
                int x = index % divider;
                int y = index / divider;
                int left = x * tileWidth;
                int top = y * tileHeight;
                Rect rect = new Rect(left, top, left + tileWidth, top + tileHeight);
                Bitmap bmp = bitmaps[index];
                mImageView.addTile(rect, bmp);
            }
            mImageView.invalidate();
        }
        // A thumbnail shown while normal size is requested leaves mCurrentImageWidth unchanged, so
        // a later large-image event still triggers a render.
        if (hideEdges == false || isThumbnail == true) {
            // when taking thumbnail bitmap, set the size even though we don't have full size rendered to create tiles yet
            mCurrentImageWidth = tiledBitmap.width;
            mImageView.setFullSize(width, height);
        }
        updateBackgroundColor(true, mPage);
    }

    /**
     * Black once an image is shown or for ad pages, white for a blank page.
     */
    private void updateBackgroundColor(boolean hasImage, PageViewModel page) {
        if (hasImage == true || (page != null && page.isAdPage() == true)) {
            setBackgroundColor(0xff000000);
        } else {
            setBackgroundColor(0xffffffff);
        }
    }

    /**
     * Tiles are cleared with removeTiles false here, unlike on a page or orientation change.
     */
    private void releaseAllBitmaps() {
        clearImageViewTiles(false);
        releaseBitmapHolder();
        releaseThumbnailBitmapHolder();
    }

    /**
     * Nulled after release so repeated calls never release the same holder twice.
     */
    private void releaseBitmapHolder() {
        if (mBitmapHolder != null) {
            Log.verbose("Releasing bitmap holder " + mBitmapHolder.getObject().toString() + ", " + toString());
            mBitmapHolder.release();
            mBitmapHolder = null;
        }
    }

    /**
     * Same once-only release as releaseBitmapHolder, for the thumbnail.
     */
    private void releaseThumbnailBitmapHolder() {
        if (mThumbnailBitmapHolder != null) {
            Log.verbose("Releasing thumbnail bitmap holder " + mThumbnailBitmapHolder.getObject().toString() + ", " + toString());
            mThumbnailBitmapHolder.release();
            mThumbnailBitmapHolder = null;
        }
    }

    public boolean handlesLinks() {
        return mHandleLinks;
    }

    // This function can't check whether page view is actually hit or not, it must get that from outside
    // (due to nature of how the touch events are handled)
    public void onSpreadViewTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // remember the touch down event so the tap can be checked on touch up
            mInitialSpreadViewTouchEvent = ev;
            // A tap may start only when the down has a single pointer.
            mCanHandleLinkTap = ev.getPointerCount() <= 1;
        }
        else if (ev.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger down, such as a pinch, cancels the tap for this gesture.
            if (ev.getPointerCount() > 1) {
                mCanHandleLinkTap = false;
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mCanHandleLinkTap == true) {
                // Once false it stays false until the next down.
                mCanHandleLinkTap = isLinkTapStillValidAfterMove(ev, mInitialSpreadViewTouchEvent);
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            mInitialSpreadViewTouchEvent = null;
            if (mCanHandleLinkTap == true) {
                Assertions.assertTrue(mPage != null);
                Assertions.assertTrue(mPageOrientation != null);
                PageOrientation pageOrientation;
                pageOrientation = mPage.getPageOrientation(mPageOrientation);
                List<ContentDataLink> links = pageOrientation.getLinks();
                if (links != null) {
                    Size pageRef = pageOrientation.getPageSize();
                    // Link areas are in page units and scaled by view width over page width; for
                    // example a 600-wide page in a 1200-wide view gives scale 2, so an area left
                    // of 100 becomes 200 pixels. The same scale is applied vertically.
                    float scale = getWidth() / pageRef.width;

                    // Iterate through links in reverse order, this will make sure link on top
                    // of other links are triggered instead of (so that you could hit them).
                    for (ListIterator<ContentDataLink> it = links.listIterator(links.size()); it.hasPrevious(); ) {
                        ContentDataLink link = it.previous();
                        RectF area = link.getArea();
                        float areaLeft = area.left * scale;
                        float areaTop = area.top * scale;
                        float areaRight = area.right * scale;
                        float areaBottom = area.bottom * scale;
                        float evX = ev.getX();
                        float evY = ev.getY();
                        // Edges count as hits, and at most one link is opened per tap.
                        if (areaLeft <= evX && evX <= areaRight && areaTop <= evY && evY <= areaBottom) {
                            openLink(link);
                            break;
                        }
                    }
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mInitialSpreadViewTouchEvent = null;
            mCanHandleLinkTap = false;
        }
    }

    /**
     * Returns true while the tap is still valid: movement up to 10 pixels on
     * each axis keeps it, more cancels it. With no recorded down event it returns false, so the
     * tap is cancelled.
     */
    public static boolean isLinkTapStillValidAfterMove(MotionEvent currentEvent, MotionEvent initialTouchDownEvent) {
        if (initialTouchDownEvent == null) {
            return false;
        }

        float threshold = 10;

        float xDiff = Math.abs(initialTouchDownEvent.getX() - currentEvent.getX());
        float yDiff = Math.abs(initialTouchDownEvent.getY() - currentEvent.getY());

        // Example: down at 100,100 and move to 108,111 gives a y difference of 11, above 10, so
        // the tap is cancelled.
        return !(xDiff > threshold || yDiff > threshold);
    }

    /**
     * Analytics are reported when presentation info exists, and exceptions from reporting are
     * logged and swallowed. A null presentation identifier returns from inside the try, so the URL
     * is not opened in that case.
     */
    private void openLink(ContentDataLink link) {
        Log.info("Hit link '" + link + "'.");

        try {
            Assertions.assertTrue(mPage != null);
            String issuePresentationIdentifier = mIssuePresentationIdentifier;
            if (issuePresentationIdentifier == null) {
                return;
            }
            Maggio.IssuePresentationInfo issuePresentationInfo;
            issuePresentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
            if (issuePresentationInfo != null) {
                issuePresentationInfo.getAnalyticsListener().onLinkClicked(null, mPage.getGuid(), link.getURL().toString());
            }
        }
        catch (Exception e) {
            Log.error(e);
        }

        // sdk open a hyperlink in a browser app
        CommonIntentLauncher.openUrl(link.getURL().toString(), getContext());
    }

    /**
     * Null when the page or spread orientation is missing; renderThumbnailIfNeeded then logs and
     * requests nothing.
     */
    public Size optimalThumbnailSize() {
        PageViewModel page = getPage();
        Orientation orientation = getSpreadOrientation();

        if (page != null && orientation != null) {
            Assertions.assertTrue(orientation.isValid());
            return page.thumbnailSizeForSpreadOrientation(orientation);
        } else {
            Log.warn("Page or orientation is null.");
        }
        return null;
    }

    /**
     * The image view is removed first so the ad view becomes the content. An ad ID takes
     * precedence over a slot ad flight; an ID with no ad found in the manager yields no ad view.
     */
    private void createAdView() {
        removeView(mImageView);

        AdView.Listener adViewListener = loadedAd -> Log.debug("AdView for page '" + mPage + "' loaded ad.");

        PageViewModel page = mPage;
        Assertions.assertTrue(page != null);
        AdView adView = null;

        if (page.getAdID() != null) {
            Ad ad = mAdManager.getAd(page.getAdID(), mPage.getIssue().getAdsContainerPath());
            if (ad != null) {
                adView = new AdView(getContext());
                adView.configure(ad, adViewListener);
            }
        }
        else if (page.getSlotAdFlight() != null) {
            adView = new AdView(getContext());
            adView.configure(mPage.getSlotAdFlight(), adViewListener);
        }
        if (adView != null) {
            mAdView = adView;
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            boolean addedInLayout = false;
            // During a layout pass addViewInLayout adds the child without requesting another
            // layout; otherwise the normal addView is used.
            if (isInLayout()) {
                addViewInLayout(mAdView, -1, layoutParams);
                addedInLayout = true;
            }

            if (!addedInLayout) {
                mAdView.setLayoutParams(layoutParams);
                addView(mAdView);
            }
        }
    }

    /**
     * The ad is told it disappeared and disposed before being detached, and the field is nulled so
     * set() can create a new one.
     */
    private void removeAdView() {
        if (mAdView != null) {
            mAdView.didDisappear();
            mAdView.dispose();
            removeView(mAdView);
            mAdView = null;
        }
    }

    public PageViewModel getPage() {
        return mPage;
    }

    public Orientation getPageOrientation() {
        return mPageOrientation;
    }

    public Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    public PageViewPuzzlesManager getPuzzlesManager() {
        return mPageViewPuzzlesManager;
    }

    public void setPuzzlesManager(PageViewPuzzlesManager pageViewPuzzlesManager) {
        mPageViewPuzzlesManager = pageViewPuzzlesManager;
    }

    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }

    public void setWebViewWrappers(ArrayList<MraidWebViewWrapper> mraidWebViewWrappers) {
        mWebViewWrappers = mraidWebViewWrappers;
    }

    /**
     * Retries rendering only when a size is known and nothing has been shown yet.
     */
    public void updateImage() {
        if (mHasImage == false && mImageSize != null) {
            startRenderingImage();
        }
    }
}
