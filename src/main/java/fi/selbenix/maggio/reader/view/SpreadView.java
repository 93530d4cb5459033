/*
 * Lays out the pages of one spread inside a zoomable container and keeps image requests, overlays
 * and touch routing in step with the zoom. set binds a SpreadViewModel and reuses, adds or drops
 * PageViews to match its pages. onLayout then computes each page's frame, the union content rect,
 * the maximum zoom and per-page render scales. updateImageSizes, getCentermostPageView, touch
 * dispatch and grid drawing all read these results. mPageViews and mPageFrames are parallel lists
 * by index, but frames are rebuilt only at layout, so loops are bounded by both sizes.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Shows the pages of one spread side by side, either zoomable in the reader (target page) or as a
 * grid thumbnail (target grid). In the reader it also shows the pages' crosswords and HTML
 * overlays and passes taps on to the pages' links; in the grid it frames the selected spread and
 * marks bookmarked pages, and a long press on a page toggles its bookmark.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ZoomView {

    /**
     * Holds the page views; the spread view places them itself.
     */
    public static class PagesContainer extends ViewGroup {
        public PagesContainer(Context context) {
            super(context);
        }

        /**
         * Does nothing, because SpreadView.onLayout measures and places each page view at its
         * frame right after laying out this container.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        }
    }

    /**
     * Image purpose bits tested by ImagePurpose.isTargetGrid; they decide between grid and reader
     * behaviour in binding, layout, image requests and drawing.
     */
    public final int mImagePurposeTarget;
    /**
     * Colour of both the bookmark ribbons and the selection frame in grid drawing; the short
     * constructor leaves it 0.
     */
    public final int mSelectionColor;
    /**
     * Null from the short constructor, which turns off long-press bookmarking and ribbon drawing.
     */
    public final BookmarksGateway mBookmarksGateway;
    public final String mIssuePresentationIdentifier;
    public final boolean mEnableCrosswords;
    public final PagesContainer mPagesContainer;
    public final ArrayList<PageView> mPageViews = new ArrayList<>();
    /**
     * Frame of each page in container coordinates, parallel to mPageViews. It is filled only in
     * onLayout, so between set and the next layout it may be shorter than mPageViews.
     */
    public final ArrayList<Rect> mPageFrames = new ArrayList<>();
    /**
     * Per page, the largest factor above 1 its image may be rendered at while zoomed; it stays 1
     * when the view is not clickable.
     */
    public final ArrayList<Float> mMaxRenderScales = new ArrayList<>();
    public final Paint mPaint = new Paint();
    public SpreadViewModel mSpread;
    /**
     * Stays INVALID until set is first called; set stores it even when no spread is bound.
     */
    public Orientation mOrientation = Orientation.INVALID;
    public boolean mInteractive;
    public boolean mForceOnePageLayout;
    /**
     * Set by didAppearAt and cleared by didDisappear, so a plain didDisappear without a prior
     * appear notifies nobody.
     */
    public boolean mAppeared;
    /**
     * Page that received the current gesture's ACTION_DOWN inside its frame and handles links; it
     * is cleared on up or cancel.
     */
    public PageView mTouchedPageView;

    /**
     * Reader form with no selection colour and no bookmarks gateway.
     */
    public SpreadView(Context context, int imagePurposeTarget, String issuePresentationIdentifier, boolean enableCrosswords) {
        this(context, imagePurposeTarget, 0, null, issuePresentationIdentifier, enableCrosswords);
    }

    public SpreadView(Context context, int imagePurposeTarget, int selectionColor, BookmarksGateway bookmarksGateway,
                      String issuePresentationIdentifier, boolean enableCrosswords) {
        super(context);
        mImagePurposeTarget = imagePurposeTarget;
        mSelectionColor = selectionColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;
        // The container is the view that ZoomView zooms; all page views go inside it.
        mPagesContainer = new PagesContainer(context);
        addView(mPagesContainer);
        setZoomedView(mPagesContainer);
        setWillNotDraw(false);
    }

    private boolean isGrid() {
        return ImagePurpose.isTargetGrid(mImagePurposeTarget);
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public List<PageView> getPageViews() {
        return mPageViews;
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        if (mForceOnePageLayout != forceOnePageLayout) {
            mForceOnePageLayout = forceOnePageLayout;
            requestLayout();
        }
    }

    /**
     * Binds the view to a spread in an orientation; a null spread only keeps the orientation.
     */
    public void set(SpreadViewModel spread, Orientation orientation, boolean interactive) {
        // changed is computed before mOrientation is overwritten, and the orientation is stored
        // even when nothing is rebound. For example, set(null, LANDSCAPE, ...) only records
        // LANDSCAPE. A later call with the same spread, LANDSCAPE and the same interactive flag
        // then returns without rebinding.
        boolean changed = spread != mSpread || orientation != mOrientation || interactive != mInteractive;
        mOrientation = orientation;
        if (spread == null || !changed) {
            return;
        }
        mSpread = spread;
        mInteractive = interactive;
        Issue issue = spread.getSpread().getIssue();
        // Zooming needs both an interactive binding and an issue that supports it. Clickability
        // then serves as the zoomable flag that onLayout reads.
        boolean zoomable = interactive && issue.isSupportsZooming();
        if (zoomable != isClickable()) {
            setClickable(zoomable);
        }

        // Overlays and crosswords belong to the old binding, so they are removed before the page
        // views are reused for the new pages.
        for (PageView pageView : mPageViews) {
            removePageExtras(pageView);
        }
        List<PageViewModel> pages = spread.getPages();
        // Surplus views are dropped from the end and recycled, and missing ones are appended, so
        // existing views are reused by index. For example, two views bound to a one-page spread
        // leave the first rebound and the second recycled and removed.
        while (mPageViews.size() > pages.size()) {
            PageView pageView = mPageViews.remove(mPageViews.size() - 1);
            pageView.recycle();
            mPagesContainer.removeView(pageView);
        }
        while (mPageViews.size() < pages.size()) {
            PageView pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);
            mPageViews.add(pageView);
            mPagesContainer.addView(pageView);
        }
        for (int i = 0; i < pages.size(); i++) {
            PageView pageView = mPageViews.get(i);
            PageViewModel page = pages.get(i);
            // Each page gets its own orientation from pageOrientationFor, while mOrientation is
            // passed as the view's orientation.
            pageView.set(page, pageOrientationFor(page), mOrientation, interactive);
            if (mBookmarksGateway != null) {
                // The listener reads the page from the clicked view when it fires, so it follows
                // whatever page the view is bound to at that time.
                pageView.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        toggleBookmark(((PageView) view).getPage());
                        return true;
                    }
                });
            }
            // Crosswords and HTML overlays are added only for an interactive reader binding, never
            // in the grid.
            if (interactive && !isGrid()) {
                addPageExtras(pageView);
            }
        }
        // Frames depend on the new pages, so layout must run again before images are requested at
        // the right sizes.
        requestLayout();
        invalidate();
    }

    /**
     * The spread's forced orientation, else the view's; a page lacking it uses its other one.
     */
    private Orientation pageOrientationFor(PageViewModel page) {
        // For example, a landscape view showing a page that has only a portrait orientation falls
        // back to portrait through getOtherOrientation.
        Orientation orientation = mSpread.hasForcedPageOrientation() ? mSpread.getForcedPageOrientation() : mOrientation;
        if (!page.getPage().hasPageOrientationForOrientation(orientation)) {
            orientation = orientation.getOtherOrientation();
        }
        return orientation;
    }

    /**
     * Crosswords (when enabled) and HTML overlays of the page, shown above the pages.
     */
    private void addPageExtras(final PageView pageView) {
        final PageViewModel page = pageView.getPage();
        PageOrientation pageOrientation = page.getPageOrientation(pageOrientationFor(page));
        if (mEnableCrosswords && pageOrientation.getCrosswords() != null) {
            // Crossword state is kept in a "crosswords" folder beside the issue's base directory,
            // created if missing. The callback reports crossword starts to analytics and returns
            // Unit, as the Kotlin function type requires.
            File storage = new File(page.getPage().getIssue().getIssueBasePath().getParentFile(), "crosswords");
            storage.mkdirs();
            pageView.setPuzzlesManager(new PageViewPuzzlesManager(this, pageOrientation.getCrosswords(),
                    getResources().getDisplayMetrics().density, storage.getAbsolutePath(), () -> {
                        reportCrosswordStarted(page);
                        return Unit.INSTANCE;
                    }));
        }
        if (pageOrientation.getHtmlOverlays() != null) {
            ArrayList<MraidWebViewWrapper> wrappers = new ArrayList<>();
            for (HtmlOverlay overlay : pageOrientation.getHtmlOverlays()) {
                // Overlays without an intrinsic size are skipped. layoutPageExtras skips the same
                // ones, which keeps its wrapper index aligned with this list.
                if (!overlay.hasIntrinsicSize()) {
                    continue;
                }
                MraidWebViewWrapper wrapper = new MraidWebViewWrapper(getContext(), Maggio.getInstance().getAdManager().getEventProcessor(), null);
                wrapper.setUrl(page.getIndexHtmlPathUrl(overlay));
                wrapper.load();
                // Each web view is registered as an auxiliary view over the pages;
                // layoutPageExtras later sizes, places and scales it.
                addAuxiliaryView(new AuxiliaryView(wrapper.getWebView()));
                wrappers.add(wrapper);
            }
            pageView.setWebViewWrappers(wrappers);
        }
    }

    private void removePageExtras(PageView pageView) {
        // Undoes addPageExtras: the puzzles manager is invalidated and detached, and each
        // wrapper's web view is removed from the auxiliary views before the wrapper is disposed.
        if (pageView.getPuzzlesManager() != null) {
            pageView.getPuzzlesManager().invalidate();
            pageView.setPuzzlesManager(null);
        }
        if (pageView.getWebViewWrappers() != null) {
            for (MraidWebViewWrapper wrapper : pageView.getWebViewWrappers()) {
                removeAuxiliaryView(wrapper.getWebView());
                wrapper.dispose();
            }
            pageView.setWebViewWrappers(null);
        }
    }

    private void reportCrosswordStarted(PageViewModel page) {
        // No analytics event is sent when no presentation info is registered for this identifier.
        Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (info != null) {
            info.getAnalyticsListener().onDidStartFillingCrossword(null, page.getIndexInIssue(), page.getTitle(),
                    page.getKicker(), page.getAnalyticsID(), AnalyticsUtils.getAnalyticsOrientation(mOrientation));
        }
    }

    /**
     * The frame of a page in this view: in the grid as its thumbnail, in the reader half of the
     * width per page of a spread, or the whole width when forced to one page.
     */
    public Rect frameForPage(PageViewModel page, int width, int height) {
        Size bounds = new Size(width, height);
        if (isGrid()) {
            return mSpread.frameForPage(page, bounds, mOrientation, true, false, true, true);
        }
        // The one-page layout is used only when it is forced and the spread really has one page; a
        // two-page spread keeps the reader layout even when forced.
        if (mForceOnePageLayout && mSpread.getPageCount() == 1) {
            return mSpread.frameForPage(page, bounds, mOrientation, false, true, true, false);
        }
        return mSpread.frameForPage(page, bounds, mOrientation, true, false, true, false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The container is measured exactly to mViewWidth by mViewHeight after ZoomView's own
        // measure, so it spans the whole view.
        mPagesContainer.measure(MeasureSpec.makeMeasureSpec(mViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mViewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mPagesContainer.layout(0, 0, width, height);
        // Frames and render scales are rebuilt on every layout. With no spread or a zero size they
        // stay empty, and the content rect and zoom limit keep their previous values.
        mPageFrames.clear();
        mMaxRenderScales.clear();
        if (mSpread != null && width > 0 && height > 0) {
            Rect content = null;
            float maxZoom = 1f;
            for (PageView pageView : mPageViews) {
                PageViewModel page = pageView.getPage();
                Orientation orientation = pageOrientationFor(page);
                Rect frame = frameForPage(page, width, height);
                pageView.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
                pageView.layout(frame.left, frame.top, frame.right, frame.bottom);
                pageView.setVisibleRect(0, frame.width(), 0, frame.height());
                mPageFrames.add(frame);
                // content grows to the union of all page frames; for example, frames (0,0,500,700)
                // and (500,0,1000,700) give (0,0,1000,700).
                if (content == null) {
                    content = new Rect(frame);
                } else {
                    content.union(frame);
                }
                float renderScale = 1f;
                if (isClickable()) {
                    // maxZoom takes the largest ratio of a page's maximum zoomed view width to its
                    // frame width and never drops below 1. renderScale is that ratio in float
                    // terms, floored at 1. For example, a maximum render width of 3000 over a
                    // 1000-pixel frame gives 3.
                    maxZoom = Math.max(maxZoom, page.maximumZoomedViewSizeForOrientation(orientation).width / frame.width());
                    renderScale = Math.max(1f, page.maximumZoomedRenderSizeForOrientation(orientation).width / (float) frame.width());
                }
                mMaxRenderScales.add(renderScale);
                // Extras are laid out against the same frame so their overlays line up with the
                // page.
                layoutPageExtras(pageView, page.getPageOrientation(orientation), frame);
            }
            // The content rect and zoom limit are set before updateImageSizes and
            // updateContentTransform run, so both see the new frames.
            setContentRect(content);
            setMaxZoom(maxZoom);
            updateImageSizes();
            updateContentTransform();
        }
        // ZoomView's own layout runs last, after the content rect and maximum zoom are in place.
        super.onLayout(changed, l, t, r, b);
    }

    private void layoutPageExtras(PageView pageView, PageOrientation pageOrientation, Rect frame) {
        if (pageView.getPuzzlesManager() != null) {
            pageView.getPuzzlesManager().updateLayout(pageOrientation.getPageSize(), frame.top, frame.left, frame.width(), frame.height());
        }
        if (pageView.getWebViewWrappers() != null) {
            // index walks the wrapper list in step with the overlays that have an intrinsic size,
            // in the same order addPageExtras created them.
            int index = 0;
            for (HtmlOverlay overlay : pageOrientation.getHtmlOverlays()) {
                if (!overlay.hasIntrinsicSize()) {
                    continue;
                }
                WebView webView = pageView.getWebViewWrappers().get(index++).getWebView();
                Size size = overlay.getIntrinsicSize();
                webView.measure(MeasureSpec.makeMeasureSpec((int) size.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) size.height, MeasureSpec.EXACTLY));
                // The web view is laid out at its intrinsic size with its top-left corner at the
                // frame's top-left corner.
                webView.layout(frame.left, frame.top, frame.left + (int) size.width, frame.top + (int) size.height);
                // The overlay is drawn at its own size and scaled to the page's width.
                AuxiliaryView auxiliaryView = getAuxiliaryView(webView);
                // For example, an overlay 500 wide on a 1000-pixel frame gets scale 2, placed at
                // the frame's corner.
                auxiliaryView.setOriginalScale(frame.width() / size.width);
                auxiliaryView.setOriginalPosition(frame.left, frame.top);
            }
        }
    }

    /**
     * Asks each page for an image at its frame size, times the zoom while zoomed, up to what
     * memory allows.
     */
    private void updateImageSizes() {
        // The grid asks for thumbnail-sized images targeted at the grid; the reader asks for
        // normal-sized images targeted at pages.
        int purpose = isGrid()
                ? ImagePurpose.withSizeThumbnail(ImagePurpose.withTargetGrid(0))
                : ImagePurpose.withSizeNormal(ImagePurpose.withTargetPage(0));
        for (int i = 0; i < mPageViews.size() && i < mPageFrames.size(); i++) {
            Rect frame = mPageFrames.get(i);
            // While zoomed, each page's scale is the current zoom capped by its render scale. For
            // example, zoom 4 with a cap of 2.5 on a 400x600 frame requests 1000x1500. Unzoomed,
            // the same frame requests 400x600.
            float scale = isZoomed() ? Math.min(getCurrentZoom(), mMaxRenderScales.get(i)) : 1f;
            mPageViews.get(i).setImageSize(Math.round(frame.width() * scale), Math.round(frame.height() * scale), purpose);
        }
    }

    @Override
    public void onZoomed() {
        // Image sizes are refreshed at each zoom step and again when zooming ends, so the last
        // request matches the settled zoom.
        updateImageSizes();
    }

    @Override
    public void onZoomingEnded() {
        updateImageSizes();
    }

    /**
     * The page nearest to the middle of the view, in the zoomed content.
     */
    public PageView getCentermostPageView() {
        // The view's centre is mapped into content coordinates. The mapping is null while a pan is
        // pending; every page then has distance 0 and the first page wins.
        PointF center = contentPoint(mViewWidth / 2f, mViewHeight / 2f);
        PageView nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < mPageViews.size() && i < mPageFrames.size(); i++) {
            Rect frame = mPageFrames.get(i);
            // Only horizontal distance counts: it is 0 inside the frame's x range and otherwise
            // the gap to the nearer edge. For example, centre x 1200 with frames 0–500 and
            // 500–1000 gives 700 and 200, so the second page wins. Ties go to the earlier page
            // because the comparison is strict.
            float distance = center == null ? 0 : Math.max(0, Math.max(frame.left - center.x, center.x - frame.right));
            if (distance < nearestDistance) {
                nearest = mPageViews.get(i);
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Null while a pan to a point is still waiting for layout.
     */
    private PointF contentPoint(float x, float y) {
        // Points are not mapped while zoomed with a translation still waiting for layout; callers
        // treat null as having no position.
        if (mZoomed && mHasPendingTranslate) {
            return null;
        }
        return getContentPoint(x, y);
    }

    /**
     * Lets the page under a gesture's first touch see the whole gesture, in its own coordinates,
     * for its links.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mInteractive) {
            PointF point = contentPoint(ev.getX(), ev.getY());
            // The target page is chosen only on ACTION_DOWN, and the last matching page wins if
            // frames overlap. The rest of the gesture goes to that page even after it leaves the
            // page's frame.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mTouchedPageView = null;
                for (int i = 0; point != null && i < mPageViews.size() && i < mPageFrames.size(); i++) {
                    if (mPageViews.get(i).handlesLinks() && mPageFrames.get(i).contains((int) point.x, (int) point.y)) {
                        mTouchedPageView = mPageViews.get(i);
                    }
                }
            }
            PageView pageView = mTouchedPageView;
            if (pageView != null && point != null) {
                MotionEvent pageEvent = MotionEvent.obtain(ev);
                // A copy of the event is moved into page coordinates by subtracting the page
                // view's position in the container.
                pageEvent.setLocation(point.x - pageView.getLeft(), point.y - pageView.getTop());
                pageView.onSpreadViewTouchEvent(pageEvent);
            }
            // The target is cleared after the up or cancel event has been forwarded, so the next
            // gesture starts with no target.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mTouchedPageView = null;
            }
        }
        // The original event always continues to ZoomView's dispatch, whether or not a page also
        // received a copy.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The spread became the current one; the reader is at page.
     */
    public void didAppearAt(Page page) {
        Log.debug("Spread " + mSpread + " appeared at page " + page);
        // Every page and every overlay wrapper is told, not only the given page; page is used only
        // in the log line.
        mAppeared = true;
        for (PageView pageView : mPageViews) {
            pageView.didAppearOnSpread();
            pageView.didAppear();
            if (pageView.getWebViewWrappers() != null) {
                for (MraidWebViewWrapper wrapper : pageView.getWebViewWrappers()) {
                    wrapper.didAppear();
                }
            }
        }
    }

    public void didDisappear() {
        didDisappear(false);
    }

    /**
     * Tells the pages they are off screen; with force even when this spread did not appear.
     */
    public void didDisappear(boolean force) {
        // Keeps pages from being notified twice when there was no appear in between; force skips
        // this check.
        if (!mAppeared && !force) {
            return;
        }
        mAppeared = false;
        for (PageView pageView : mPageViews) {
            pageView.didDisappear();
            if (pageView.getWebViewWrappers() != null) {
                for (MraidWebViewWrapper wrapper : pageView.getWebViewWrappers()) {
                    wrapper.didDisappear();
                }
            }
        }
    }

    /**
     * Releases the pages' images for good; the view is not shown again.
     */
    public void dispose() {
        // Extras are removed before each page is disposed. Unlike recycle, the page views stay in
        // the container and in mPageViews.
        for (PageView pageView : mPageViews) {
            removePageExtras(pageView);
            pageView.dispose();
        }
    }

    /**
     * Unbinds the pages and drops them, before the view is thrown away.
     */
    public void recycle() {
        // Afterwards mSpread is null, so onLayout skips frame work and any later set with a spread
        // counts as changed.
        for (PageView pageView : mPageViews) {
            removePageExtras(pageView);
            pageView.recycle();
        }
        removeAllAuxiliaryViews();
        mPagesContainer.removeAllViews();
        mPageViews.clear();
        mPageFrames.clear();
        mSpread = null;
    }

    private boolean isBookmarked(PageViewModel page) {
        // Reached only while mBookmarksGateway is non-null: the long-press listener and the ribbon
        // loop are both set up or run only in that case.
        return mBookmarksGateway.isPageBookmarked(page.getIndexForExternalUse(), page.getIssue().getGuid());
    }

    private void toggleBookmark(PageViewModel page) {
        BookmarksGateway.BookmarksGatewayCallback callback = new BookmarksGateway.BookmarksGatewayCallback() {
            @Override
            public void onRequestFinished(boolean success) {
                // postInvalidate works from any thread, so the ribbons redraw with the new state
                // whatever thread the gateway calls back on.
                postInvalidate();
            }
        };
        if (isBookmarked(page)) {
            mBookmarksGateway.removeBookmark(page.getIndexForExternalUse(), page.getIssue().getGuid(), callback);
        } else {
            // Falls back to the issue title when the page has no title of its own.
            String title = page.getTitle() != null ? page.getTitle() : page.getIssue().getTitle();
            mBookmarksGateway.addBookmark(page.getIndexForExternalUse(), title, page.getIssue().getGuid(), callback);
        }
        // Also redraws at once; the ribbon shows whatever isBookmarked returns at that moment.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Reader spreads draw only their children, and a grid spread with no frames yet has
        // nothing to decorate.
        if (!isGrid() || mPageFrames.isEmpty()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        mPaint.setColor(mSelectionColor);
        if (mBookmarksGateway != null) {
            // A ribbon at the top right corner of each bookmarked page.
            mPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < mPageViews.size() && i < mPageFrames.size(); i++) {
                if (isBookmarked(mPageViews.get(i).getPage())) {
                    Rect frame = mPageFrames.get(i);
                    // The ribbon is 10 dp wide, ends 4 dp in from the right edge and is 20 dp
                    // tall. For example, at density 2 with a right edge of 400 it spans x 372–392
                    // and y from top to top+40.
                    canvas.drawRect(frame.right - 14 * density, frame.top, frame.right - 4 * density, frame.top + 20 * density, mPaint);
                }
            }
        }
        if (isSelected()) {
            // The selection frame surrounds the union of the page frames. It is inset by half the
            // stroke so the whole 3 dp line lies inside that union.
            Rect content = new Rect(mPageFrames.get(0));
            for (Rect frame : mPageFrames) {
                content.union(frame);
            }
            float stroke = 3 * density;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke);
            canvas.drawRect(content.left + stroke / 2, content.top + stroke / 2, content.right - stroke / 2, content.bottom - stroke / 2, mPaint);
        }
    }

    @Override
    public String toString() {
        return "SpreadView{spread=" + mSpread + ", orientation=" + mOrientation + ", interactive=" + mInteractive + ", " + super.toString() + "}";
    }
}
