/*
 * Drives a paged reader for one magazine issue. It supplies one SpreadFragment per spread to a
 * SpreadPager, computes the horizontal scroll stops the pager snaps to, and turns the stop the
 * pager settles on into a current page that is pushed to the spread views, the RuleEngine and the
 * analytics listener. When an issue with spread layout is shown in portrait, each page is its own
 * stop and a spread is as wide as its page count times the pager width. Zooming a multi-page
 * spread in that mode collapses it to one pager width, removes one stop and shifts later stop
 * indices by one until zooming ends. Orientation changes happen in two phases: onOrientationChange
 * records a pending orientation, and onSizeChanged applies it once the pager's aspect ratio
 * agrees. Page requests made before the first global layout wait in mPendingCurrentPage until the
 * layout listener applies them.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PagesPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener {
    /**
     * Called from onPageSelected each time the pager reports a newly selected position.
     */
    public interface PageChangeListener {
        void onPageChanged();
    }

    /**
     * Held weakly so the adapter does not keep the activity alive; analytics calls pass
     * mActivity.get(), which is null once the activity has been collected.
     */
    public WeakReference<Activity> mActivity;

    public Maggio.IssuePresentationInfo mIssuePresentationInfo;
    public RuleEngine mRuleEngine;
    public IssueViewModel mIssue;
    public boolean mEnableCrosswords;
    /**
     * mOrientation is the orientation that stops, widths and fragments are built for, and
     * mPendingOrientation is the last one requested. They differ between onOrientationChange and
     * the onSizeChanged call whose pager size matches the request, and while they differ
     * setPagerPage only stores the page.
     */
    public Orientation mOrientation = Orientation.INVALID;
    public Orientation mPendingOrientation = Orientation.INVALID;
    public SpreadPager mSpreadPager;
    public PageChangeListener mPageChangeListener;

    public PageViewModel mCurrentPage;

    /**
     * True until the first global layout with a window token has been handled, and again after
     * viewRemovedFromWindow; while it is true, setCurrentPage only stores the request and
     * getCurrentPage answers from it.
     */
    public boolean mFirstLayout;
    public PageViewModel mPendingCurrentPage;
    public String mPendingCurrentPageGesture;

    /**
     * Stop index that was current when a multi-page spread was zoomed in one-page portrait mode,
     * or -1 when no such zoom is active; stops at or after it map to page index stop + 1 because
     * the zoomed spread takes one stop instead of two.
     */
    public int mBeforeZoomStopIndex = -1;
    /**
     * Spread collapsed to one pager width by the portrait zoom; onMoveToPageStop requires it to be
     * set only together with mBeforeZoomStopIndex and mCurrentZoomedSpreadView.
     */
    public SpreadViewModel mCurrentZoomedPortraitSpread;
    public SpreadView mCurrentZoomedSpreadView;
    public SpreadView mStartingZoomingSpreadView;
    /**
     * Set while startZooming or endZooming moves the pager, so that onMoveToPageStop, onZoomed and
     * onZoomingEnded ignore the callbacks this causes.
     */
    public boolean mManagingZoom;
    /**
     * Cached pixel offset of each stop, indexed by stop; null means stale, and
     * getPageStopPointOffset rebuilds it on the next read.
     */
    public int[] mStopOffsets;

    /**
     * Last stop seen by onScrollingFinished, starting at 0; used to skip repeated reports and to
     * pick the swipe direction.
     */
    public int mLastStopIndex;
    /**
     * Besides guarding onSizeChanged against re-entry, it is set briefly around pager jumps so
     * that onMoveToPageStop returns early during them.
     */
    public boolean mInOnSizeChanged;

    public PagesPagerAdapter(Activity activity,
                             FragmentManager fragmentManager,
                             RuleEngine ruleEngine,
                             String publisherId,
                             IssueViewModel issue,
                             SpreadPager pager,
                             PageChangeListener pageChangeListener,
                             Boolean enableCrosswords) {
        super(fragmentManager);
        mActivity = new WeakReference<Activity>(activity);
        mRuleEngine = ruleEngine;
        mIssue = issue;
        mSpreadPager = pager;
        // Looked up once per publisher; it supplies the fragment identifier and the analytics
        // listener.
        mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(publisherId);
        mPageChangeListener = pageChangeListener;
        mEnableCrosswords = enableCrosswords;
        mFirstLayout = true;
        mSpreadPager.setAdapter(this);
        mSpreadPager.setOnPageChangeListener(this);

        // The listener stays registered, but it acts only on the first layout after the pager has
        // a window token, or on the first one after viewRemovedFromWindow has reset mFirstLayout.
        mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mFirstLayout || mSpreadPager.getWindowToken() == null) // wait until we have a window token
                {
                    return;
                }
                mFirstLayout = false;
                if (mPendingCurrentPage != null) {
                    // The previous value is restored rather than cleared, so a caller that already
                    // holds the flag keeps it.
                    boolean inOnSizeChanged = mInOnSizeChanged;
                    mInOnSizeChanged = true;   // suppress onMoveToPageStop while setting the page
                    setPagerPage(mPendingCurrentPage);
                    mInOnSizeChanged = inOnSizeChanged;
                    mPendingCurrentPage = null;
                }

                // This call runs whether or not a page was pending. It sets mCurrentPage, the
                // spread views, the visible pages and analytics from the stop the pager actually
                // shows, with the gesture stored by setCurrentPage, or null if there was none.
                onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                mPendingCurrentPageGesture = null;
            }
        });
    }

    public void onDestroy() {
        // Only children that are SpreadViews are disposed; other existing views are skipped.
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                ((SpreadView)view).dispose();
            }
        }
    }

    public void onStop() {
        // Every existing SpreadView is told it disappeared, whichever spread is current.
        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                ((SpreadView)view).didDisappear(true);
            }
        }
    }

    public void onAppear() {
        // Skipped while a page is still pending, because mCurrentPage does not yet reflect what
        // the pager will show; only the view holding the current page's spread gets didAppearAt.
        if (mPendingCurrentPage == null) {
            for (View view : mSpreadPager.getExistingViews()) {
                if (view instanceof SpreadView) {
                    SpreadView spreadView = (SpreadView)view;
                    if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                        spreadView.didAppearAt(mCurrentPage.getPage());
                    }
                }
            }
        }
    }

    public void viewRemovedFromWindow() {
        // return to initial state so the next global layout is handled as the first one
        mFirstLayout = true;
    }

    /* Screen orientation */

    public static int getDeviceOrientationFromDisplay(Display display) {
        Point point = new Point();
        display.getSize(point);
        int deviceOrientation = Configuration.ORIENTATION_PORTRAIT;
        // Width greater than height means landscape, so a square display counts as portrait.
        if (point.x > point.y) {
            deviceOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return deviceOrientation;
    }

    public static int getDeviceOrientation(Display display, Configuration configuration) {
        int deviceOrientation = configuration.orientation;
        // 0 is Configuration.ORIENTATION_UNDEFINED; in that case the display size decides.
        if (deviceOrientation == 0) {
            deviceOrientation = getDeviceOrientationFromDisplay(display);
        }
        return deviceOrientation;
    }

    public static Orientation getAnyOrientation(IssueViewModel issue) {
        // Prefers portrait when the issue supports it, and otherwise returns landscape even if the
        // issue supports neither.
        if (issue.supportsPortrait()) {
            return Orientation.PORTRAIT;
        }
        return Orientation.LANDSCAPE;
    }

    public static Orientation getIssueOrientation(IssueViewModel issue, int deviceOrientation) {
        // Returns INVALID when the device orientation is not supported and the spread fallback
        // does not apply. For example, a landscape-only issue on a portrait device gets INVALID
        // here, and orientationForIssue then falls back to LANDSCAPE.
        Orientation orientation = Orientation.INVALID;
        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT && issue.supportsPortrait()) {
            orientation = Orientation.PORTRAIT;
        } else if ((deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && issue.supportsLandscape()) ||
                (issue.supportsPortrait() && issue.usesSpreadLayout())) {
            // portrait issues with spread layout fall back to landscape
            orientation = Orientation.LANDSCAPE;
        }
        return orientation;
    }

    public static Orientation orientationForIssue(Display display, Configuration configuration, IssueViewModel issue) {
        // Device orientation first, then what the issue allows for it, and finally any orientation
        // the issue supports.
        int deviceOrientation = getDeviceOrientation(display, configuration);
        Orientation orientation = getIssueOrientation(issue, deviceOrientation);
        if (orientation != Orientation.INVALID) {
            return orientation;
        }
        return getAnyOrientation(issue);
    }

    public void onOrientationChange(Orientation orientation) {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }

        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        // A request equal to the pending one is ignored. The first valid request is applied at
        // once because no orientation has been set yet, and later ones wait for onSizeChanged.
        if (mPendingOrientation == orientation) {
            return;
        }

        mPendingOrientation = orientation;
        if (mOrientation == Orientation.INVALID) {
            updateOrientation();
        }

        // Zoom ends on every accepted request, including when applying the orientation is
        // deferred.
        endZooming();
    }

    private void updateOrientation() {
        // Called from onOrientationChange only while no orientation has been applied, and from
        // onSizeChanged after the pager size matches.
        mOrientation = mPendingOrientation;
        mRuleEngine.setCurrentOrientation(mOrientation);
    }


    /* Scrolling and stops */

    private boolean useOnePagePortraitMode() {
        // True for a spread-layout issue shown in portrait, where each page is its own stop. It
        // throws before any orientation has been applied, so every caller needs a valid
        // mOrientation.
        if (!mOrientation.isValid()) {
            throw new IllegalStateException("Invalid orientation");
        }

        return (mIssue.usesSpreadLayout() && mOrientation == Orientation.PORTRAIT);
    }

    private boolean shouldForceOnePageLayout(SpreadViewModel spread) {
        // Only spreads with exactly one page are forced into one-page layout, and only in that
        // portrait mode.
        return useOnePagePortraitMode() && spread.getPageCount() == 1;
    }

    private int getSpreadPagerWidth() {
        // Throws instead of returning 0, so portrait stops and widths are not built from an
        // unmeasured pager.
        int width = mSpreadPager.getClientWidth();
        if (width <= 0) {
            throw new IllegalStateException("Invalid mSpreadPager width");
        }
        return width;
    }

    private void precalcPageStopOffsets() {
        // The count already drops one stop while a portrait spread is zoomed, so the loop walks
        // stops and maps them to pages.
        int pageCount = getPageStopCount();
        mStopOffsets = new int[pageCount];

        if (useOnePagePortraitMode()) {
            int pageWidth = getSpreadPagerWidth();
            int offset = 0;

            // Example without zoom, with pager width 1000, margin 20 and spreads [p0] and [p1,
            // p2]: p0 ends its spread, so the stops are 0, 1020 and 2020; the margin is added only
            // after a spread's last page.
            for (int x = 0; x < pageCount; ++x) {
                int pageIndex = x;
                boolean isFirstPageOfNextSpread = false;

                if (mBeforeZoomStopIndex != -1 && pageIndex >= mBeforeZoomStopIndex) {
                    // Need to skip second page of the zoomed portrait spread.
                    pageIndex += 1;
                    isFirstPageOfNextSpread = true;
                }

                PageViewModel page = mIssue.getPage(pageIndex);
                SpreadViewModel spread = page.getSpread();
                mStopOffsets[x] = offset;
                offset += pageWidth;

                if (page == spread.getLastPage() || isFirstPageOfNextSpread) {
                    offset += mSpreadPager.getPageMargin();
                }
            }
        } else {
            // Other modes have one stop per spread, each one pager width plus margin apart; width
            // 1000 and margin 20 give 0, 1020, 2040.
            for (int x = 0; x < pageCount; ++x) {
                mStopOffsets[x] = (mSpreadPager.getWidth() + mSpreadPager.getPageMargin()) * x;
            }
        }
    }

    @Override
    public int getPageStopPointOffset(int i) {
        // Computed lazily, so the cache is rebuilt on the first read after
        // notifyScrollStopsChanged has cleared it.
        if (mStopOffsets == null) {
            precalcPageStopOffsets();
        }
        return mStopOffsets[i];
    }

    private PageViewModel getPageAtStopIndex(int stopIndex) {
        // stopIndex must already be a page index; onMoveToPageStop adds the zoom shift before
        // calling.
        if (useOnePagePortraitMode()) {
            return mIssue.getPage(stopIndex);
        } else {
            return mIssue.getSpread(stopIndex).getFirstPage();
        }
    }

    private void setPagerPage(PageViewModel page) {
        if (mPendingOrientation != mOrientation) {
            // remember the page until the pending orientation is applied
            mPendingCurrentPage = page;
            return;
        }

        // In one-page mode the stop index equals the page's index in the issue; otherwise it
        // equals its spread's index.
        if (useOnePagePortraitMode()) {
            mSpreadPager.setCurrentStopPoint(page.getIndexInIssue());
        } else {
            mSpreadPager.setCurrentStopPoint(page.getSpread().getIndexInIssue());
        }
    }

    public void setCurrentPage(PageViewModel page, String gesture) {
        // Any zoom ends first, including when the request is only stored for the first layout.
        endZooming();

        if (mFirstLayout) {
            // will be propagated to the pager on the first layout
            mPendingCurrentPage = page;
            mPendingCurrentPageGesture = gesture;
        } else {
            if (mCurrentPage == page) {
                // Already on the right page.
                return;
            }

            setPagerPage(page);
            // Updates the current page, the views and analytics for the stop the pager is now on,
            // with the caller's gesture.
            onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), gesture);
        }
    }

    public PageViewModel getCurrentPage() {
        if (mFirstLayout && mPendingCurrentPage != null) {
            return mPendingCurrentPage;
        }
        if (mFirstLayout) {
            // Before the first layout without a pending page, default to the first page
            return mIssue.getPage(0);
        }
        // After the first layout this is whatever onMoveToPageStop or onPan assigned last.
        return mCurrentPage;
    }

    private void onMoveToPageStop(int stopIndex, String gsturecontrol) {
        // The adapter's own pager jumps during zoom handling and size changes must not change the
        // current page or report analytics.
        if (mManagingZoom || mInOnSizeChanged) {
            return;
        }

        Log.info("onMoveToPageStop " + stopIndex);

        // Checks the zoom invariants: a collapsed portrait spread or a before-zoom stop requires a
        // zoomed view, and a collapsed spread requires the before-zoom stop.
        if (mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)) {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)");
        } else if (mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1) {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", mBeforeZoomStopIndex " + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        // Example: with mBeforeZoomStopIndex 4, stop 6 maps to page 7 and stop 3 maps to page 3.
        if (mBeforeZoomStopIndex != -1 && stopIndex >= mBeforeZoomStopIndex) {
            stopIndex += 1; // skip second page of zoomed portrait spread
        }

        PageViewModel newCurrentPage = getPageAtStopIndex(stopIndex);
        // Movement that stays on the zoomed spread leaves mCurrentPage as onPan set it.
        if (newCurrentPage.getSpread() == mCurrentZoomedPortraitSpread && mCurrentPage.getSpread() == mCurrentZoomedPortraitSpread) {
            // Still on same spread, which is zoomed.
            return;
        }

        boolean pageChanged = (mCurrentPage != newCurrentPage);
        // Assigned before endZooming, because ending a portrait zoom uses mCurrentPage's index as
        // the stop to return to.
        mCurrentPage = newCurrentPage;

        Log.info(".     onMoveToPageStop new currentPage " + mCurrentPage + ", spreadIndex=" + mCurrentPage.getSpread().getIndexInIssue());

        if (pageChanged) {
            endZooming();
        }

        for (View view : mSpreadPager.getExistingViews()) {
            if (view instanceof SpreadView) {
                SpreadView spreadView = (SpreadView) view;
                if (spreadView.getSpread() == mCurrentPage.getSpread()) {
                    spreadView.didAppearAt(mCurrentPage.getPage());
                } else {
                    spreadView.didDisappear();
                }
            }
        }

        int[] visiblePages;
        SpreadViewModel spread = newCurrentPage.getSpread();
        // Outside one-page mode a multi-page spread reports its first and last page, for example
        // pages 4 and 5; otherwise only the current page is visible.
        if (!useOnePagePortraitMode() && spread.getPageCount() != 1) {
            PageViewModel leftPage = spread.getFirstPage();
            PageViewModel rightPage = spread.getLastPage();

            visiblePages = new int[] {leftPage.getIndexInIssue(), rightPage.getIndexInIssue()};
        } else {
            visiblePages = new int[] {newCurrentPage.getIndexInIssue()};
        }

        mRuleEngine.setVisiblePages(visiblePages);

        // Analytics fire only on a real page change, once per visible page that is not an ad, with
        // the issue-wide page index and the gesture that caused the move.
        if (pageChanged) {
            for (int index : visiblePages) {
                PageViewModel page = mIssue.getPage(index);
                if (!page.isAdPage()) {
                    mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(mActivity.get(), null, index,
                            page.getIssue().pageCount(),
                            page.getTitle(),
                            page.getKicker(),
                            page.getAnalyticsID(),
                            gsturecontrol,
                            AnalyticsUtils.getAnalyticsOrientation(mOrientation)
                    );
                }
            }
        }
    }

    private void updateSpreadFragment(SpreadViewModel spread, SpreadFragment spreadFragment) {
        // Used for new fragments in getItem and for existing ones after a size change, so both get
        // the current orientation.
        spreadFragment.setForceOnePageLayout(shouldForceOnePageLayout(spread));
        spreadFragment.setOrientation(mOrientation);
    }

    @Override
    public void onSizeChanged(ViewPager pager, int w, int h) {
        // Sizes that contradict the pending orientation come from an intermediate layout and are
        // ignored until a matching one arrives; a square pager passes both checks.
        if ((mPendingOrientation == Orientation.PORTRAIT && mSpreadPager.getWidth() > mSpreadPager.getHeight()) ||
                (mPendingOrientation == Orientation.LANDSCAPE && mSpreadPager.getWidth() < mSpreadPager.getHeight())) {
            return;  // size doesn't match the pending orientation yet
        }

        // Read before updateOrientation makes the two fields equal.
        boolean orientationChanged = mOrientation != mPendingOrientation;

        updateOrientation();

        Log.debug("SectionsPagerAdapter onSizeChanged " + "(" + w + ", " + h + ")" + ", orientation " + mOrientation);
        Log.debug("......getSpreadPagerWidth = " + getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + mSpreadPager.getLayoutParams());

        if (mOrientation == Orientation.PORTRAIT) {
            if (mSpreadPager.getWidth() > mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        } else {
            if (mSpreadPager.getWidth() < mSpreadPager.getHeight()) {
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
            }
        }

        // Building the offsets checks the pager width first. notifyScrollStopsChanged then drops
        // this cache, so the pager's next offset read recomputes it.
        precalcPageStopOffsets();

        notifyScrollStopsChanged();

        // Restore the current page after an orientation change.
        if (orientationChanged && mCurrentPage != null) {
            // This jump is not wrapped in mInOnSizeChanged, unlike the later one.
            setPagerPage(mCurrentPage);
        }

        notifyPageWidthsChanged();

        // Existing fragments are updated in place; fragments created later get the same settings
        // in getItem.
        for (int x = 0; x < getFragmentCount(); x++) {
            SpreadFragment spreadFragment = (SpreadFragment) super.getFragment(x);
            if (spreadFragment != null) {
                updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
            }
        }

        if (mCurrentPage != null) {
            // The second jump runs after the widths are updated, with onMoveToPageStop suppressed,
            // so the pager lands on the current page's stop without changing mCurrentPage or
            // reporting analytics.
            if (mInOnSizeChanged) {
                throw new IllegalStateException("Is already in onSizeChanged.");
            }
            mInOnSizeChanged = true;
            setPagerPage(mCurrentPage);
            mInOnSizeChanged = false;
        }
    }

    /* Pager width */

    @Override
    public int getPageWidth(int position) {
        int width;

        // position is a spread index. Example with pager width 1080 in one-page portrait mode: a
        // two-page spread is 2160 wide, or 1080 while it is the zoomed spread; other modes give
        // every spread 1080.
        if (useOnePagePortraitMode()) {
            SpreadViewModel spread = mIssue.getSpread(position);

            if (spread == mCurrentZoomedPortraitSpread) {
                width = getSpreadPagerWidth();
            } else {
                width = getSpreadPagerWidth() * spread.getPageCount();
            }
        } else {
            width = getSpreadPagerWidth();
        }

        return width;
    }

    /* Pager */

    @Override
    public Fragment getItem(int i) {
        // Fragments are created per spread index; the adapter receives their zoom callbacks, which
        // drive the zoom state below.
        SpreadViewModel spread = mIssue.getSpread(i);
        SpreadFragment fragment = SpreadFragment.newInstance(i, mIssuePresentationInfo.getIdentifier(), mEnableCrosswords);
        fragment.setZoomViewListener(this);
        updateSpreadFragment(spread, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup view, int index, Object object) {
        SpreadFragment fragment = (SpreadFragment)object;
        // The fragment is recycled before the consistency check and before the base class removes
        // it.
        fragment.recycle();
        SpreadFragment fragmentToCompare = (SpreadFragment) super.getFragment(index);
        if (fragmentToCompare != fragment) {
            throw new IllegalStateException("Internal state mismatch for index " + index + ", stored " + fragmentToCompare + ", but got back " + fragment);
        }
        super.destroyItem(view, index, object);
    }

    @Override
    public int getPageCount() {
        // Pager positions are spreads, while stops may be pages.
        return mIssue.spreadCount();
    }

    @Override
    public int getPageStopCount() {
        int pageCount;

        // Example: a 20-page issue in one-page portrait mode has 20 stops, or 19 while a spread is
        // zoomed.
        if (useOnePagePortraitMode()) {
            pageCount = mIssue.pageCount();
        } else {
            pageCount = mIssue.spreadCount();
        }

        if (mCurrentZoomedPortraitSpread != null) {
            --pageCount; // one spread view covers two page stops
        }

        return pageCount;
    }

    @Override
    public void notifyScrollStopsChanged() {
        // The cache is dropped before the base class is notified, so any offset read that the
        // notification triggers is recomputed.
        mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    @Override
    public void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(ViewPager pager, int position) {
        mPageChangeListener.onPageChanged();
    }

    @Override
    public void onPageScrollStateChanged(ViewPager viewPager, int i) {

    }

    @Override
    public void onScrollingFinished(ViewPager pager, int pageStopIndex) {
        // Example: going from stop 3 to stop 5 reports "leftswipe", and going back to 2 reports
        // "rightswipe".
        if (mLastStopIndex == pageStopIndex) {
            return; // Still on same page.
        }
        String gesturecontrol = mLastStopIndex < pageStopIndex?"leftswipe":"rightswipe";
        mLastStopIndex = pageStopIndex;

        onMoveToPageStop(pageStopIndex, gesturecontrol);
    }

    /* ZoomView */

    public static boolean convertPointFromAncestorViewToChildView(PointF sourcePoint, View child, View ancestorView, PointF destinationPoint) {
        // Collects the views from child up to ancestorView, then maps the point down that chain
        // using each view's position, scroll and scale; it returns false and leaves
        // destinationPoint untouched if ancestorView is not an ancestor.
        View view = (View) child.getParent();
        ArrayList<View> views = new ArrayList<>();

        // Collect views from the child up to, but not including, the given ancestor.

        views.add(child);

        while (view != null) {
            if (view == ancestorView) {
                destinationPoint.x = sourcePoint.x + ancestorView.getScrollX();
                destinationPoint.y = sourcePoint.y + ancestorView.getScrollY();
                // Outermost first. Example: child at x 500 with scale 2 and no scroll, inside an
                // ancestor with no scroll, maps x 700 to (700 - 500) / 2 = 100.
                for (int x = views.size() - 1; x >= 0; --x) {
                    View aView = views.get(x);
                    destinationPoint.x = (destinationPoint.x - aView.getX() - aView.getScrollX()) / aView.getScaleX();
                    destinationPoint.y = (destinationPoint.y - aView.getY() - aView.getScrollY()) / aView.getScaleY();
                }

                return true;
            }
            views.add(view);
            view = (View) view.getParent();
        }

        return false;
    }

    @Override
    public void onZoomingBegan(ZoomView zoomView) {
        // Any leftover zoom state is ended and the new zoom is refused.
        if (mCurrentZoomedSpreadView != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spreadView.");
            return;
        } else if (mCurrentZoomedPortraitSpread != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spread.");
            return;
        } else if (mStartingZoomingSpreadView != null) {
            endZooming();
            Log.error("Can't be start zooming while is waiting for zooming start for previous spread view.");
            return;
        }

        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingBegan for spread " + spreadView.getSpread());
        Log.debug("-     mCurrentPage " + mCurrentPage);
        Log.debug("-     currentScrollStop " + mSpreadPager.getCurrentStopPoint());

        // Only logged: in one-page mode the stop should equal the current page's index.
        if (useOnePagePortraitMode()) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint())
                Log.warn("StopPoint vs currentPage mismatch");
        }

        // Zoom is allowed only on the spread holding the current page.
        if (mCurrentPage.getSpread() != spreadView.getSpread()) {
            throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");
        }

        startZooming(spreadView);
    }

    @Override
    public boolean canBeginZooming(ZoomView zoomView) {
        // Prevents zoom from starting while the pager is being dragged or is still scrolling.
        return !mSpreadPager.isDraggingOrScrolling();
    }

    @Override
    public void onZoomingWillEnd(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());

        // The collapsed portrait spread is expanded before zooming ends; the later endZooming then
        // finds the field null and skips this step.
        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }
    }

    @Override
    public void onZoomed(ZoomView zoomView, double zoomDegree) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomed " + zoomView + " to " + zoomDegree + ", mManagingZoom " + mManagingZoom);

        // Zoom changes caused by the adapter itself are ignored.
        if (mManagingZoom) {
            return;
        }

        if (mStartingZoomingSpreadView != null && mStartingZoomingSpreadView != spreadView) {
            endZooming();
            throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
        } else if (mStartingZoomingSpreadView != null) {
            mStartingZoomingSpreadView = null;
            startZooming(spreadView);
        }
    }

    @Override
    public void onZoomingEnded(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());

        // An end reported for the view that endZooming is resetting is ignored, because
        // re-entering endZooming with mManagingZoom set would throw.
        if (mManagingZoom && mCurrentZoomedSpreadView == zoomView) {
            return;
        }

        endZooming(spreadView);
    }

    @Override
    public void onPan(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView)zoomView;
        // While zoomed, the page nearest the center becomes current and is reported with the "pan"
        // gesture when it changes.
        PageViewModel page = spreadView.getCentermostPageView().getPage();
        if (page != null && mCurrentPage != page) {
            mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(mActivity.get(), null, page.getIndexInIssue(),
                    page.getIssue().pageCount(),
                    page.getTitle(),
                    page.getKicker(),
                    page.getAnalyticsID(),
                    "pan",
                    AnalyticsUtils.getAnalyticsOrientation(mOrientation)
            );
        } else if (page == null) {
            Log.warn("Page is null.");
        }
        if (page != null) {
            mCurrentPage = page;
        }
    }

    private void startZooming(SpreadView spreadView) {
        if (mCurrentZoomedSpreadView != null) {
            Log.error("mCurrentZoomedSpreadView is not null '" + mCurrentZoomedSpreadView + "'.");
        }

        // Suppresses onMoveToPageStop and onZoomed while the pager is rearranged below.
        mManagingZoom = true;

        mCurrentZoomedSpreadView = spreadView;
        Log.debug("Start zooming SpreadView: " + mCurrentZoomedSpreadView);

        SpreadViewModel spread = spreadView.getSpread();

        // Only multi-page spreads in one-page portrait mode change the stops; in other cases only
        // the zoomed view is recorded.
        if (useOnePagePortraitMode() && spreadView.getSpread().getPageCount() > 1) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.error("Current stopPoint " + mSpreadPager.getCurrentStopPoint() + " doesn't match current page " + mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }

            mCurrentZoomedPortraitSpread = spread;
            PointF targetCenter = new PointF();
            // Pager center in integer pixels, mapped into the spread view to find the content
            // point to keep centered.
            PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);

            if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, targetCenter)) {
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");
            }

            spreadView.debugPrintStuff();

            PointF centermostPoint = spreadView.getContentPoint(targetCenter.x, targetCenter.y);

            // Recorded before the widths and stops are renewed, so getPageWidth, getPageStopCount
            // and precalcPageStopOffsets all see the zoomed state.
            mBeforeZoomStopIndex = mSpreadPager.getCurrentStopPoint();
            mStopOffsets = null;

            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
            notifyScrollStopsChanged();

            int stopIndex = mBeforeZoomStopIndex;

            // On the spread's right page the stop moves back by one, to the stop the collapsed
            // spread now takes: right page 5 at stop 5 becomes stop 4.
            if (mCurrentPage.getSpread().getPageCount() > 1 && mCurrentPage.getSpread().getRightPage() == mCurrentPage) {
                stopIndex -= 1;
            }

            mSpreadPager.setCurrentStopPoint(stopIndex);

            // Pans back so that the content under the center before the collapse stays centered.
            spreadView.panContentPointToCenter(centermostPoint.x, centermostPoint.y);
        }

        mManagingZoom = false;
    }

    private void endZoomingOnePagePortraitMode(SpreadView spreadView) {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);

        SpreadViewModel zoomedSpread = spreadView.getSpread();
        // Requires the zoomed spread to be the collapsed one and to have exactly two pages.
        if (zoomedSpread != mCurrentZoomedPortraitSpread) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }

        if (zoomedSpread.getPageCount() != 2) {
            Log.error("Ending portrait spread mode zooming for spread that doesn't have two pages " + mCurrentZoomedPortraitSpread);
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }

        // Outside zoom, stop index equals page index, so the current page's index is the stop to
        // return to.
        int toStopIndex = mCurrentPage.getIndexInIssue();

        // Cleared before the notifications, so widths and stops return to the unzoomed layout.
        mCurrentZoomedPortraitSpread = null;
        mBeforeZoomStopIndex = -1;

        mStopOffsets = null;
        PointF targetCenter = new PointF();
        PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);

        if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, targetCenter)) {
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");
        }

        PointF centermostPoint = spreadView.getContentPoint(targetCenter.x, targetCenter.y);
        // The point moves left by half the pager width in content units; with a 1080 wide pager at
        // zoom 2 that is 540 / 2 = 270.
        centermostPoint.x -= (viewCenter.x / spreadView.getCurrentZoom());
        notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());
        notifyScrollStopsChanged();

        mSpreadPager.setCurrentStopPoint(toStopIndex);

        spreadView.requestLayout();

        // Re-centering is applied only when the current page is the spread's right page.
        if (mCurrentPage.getSpread().getRightPage() == mCurrentPage) {
            spreadView.panContentPointToCenter(centermostPoint.x, centermostPoint.y);
        }
    }

    private void endZooming() {
        // Does nothing when no spread view is zoomed.
        if (mCurrentZoomedSpreadView != null) {
            endZooming(mCurrentZoomedSpreadView);
        }
    }

    private void endZooming(SpreadView spreadView) {
        // Refuses re-entry while the adapter is already changing zoom.
        if (mManagingZoom) {
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }

        if (spreadView != mCurrentZoomedSpreadView) {
            throw new IllegalStateException("Ending zooming SpreadView doesn't match.");
        }

        mManagingZoom = true;

        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + mBeforeZoomStopIndex);


        // Callbacks this reset causes are ignored through mManagingZoom.
        spreadView.resetZoom();

        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }

        mCurrentZoomedSpreadView = null;

        mManagingZoom = false;
    }
}
