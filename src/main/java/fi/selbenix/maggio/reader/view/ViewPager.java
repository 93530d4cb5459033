/*
 * Moves every page by scrolling the group itself: pages are laid out once at their running
 * offsets, and only scrollX changes. onInterceptTouchEvent decides whether to take a gesture, and
 * onTouchEvent drags scrollX; on release it hands the chosen stop to settleToStop, and the
 * Scroller then advances through computeScroll until it lands exactly on the stop and goes idle.
 * Each scroll change is followed by populate, which keeps mItems to the window around the page
 * under the centre. While idle, onMeasure and onLayout re-snap to mCurrentStop, so adapter changes
 * need only requestLayout.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal pager whose pages may differ in width and whose scrolling rests on stop points
 * instead of on pages: the adapter gives each page's width and the scroll offset of each stop.
 * Pages lie side by side, each followed by the page margin. Only the pages within the offscreen
 * limit of the current one exist. A swipe moves at most one stop from where it began; a child
 * that can still scroll in the swipe's direction keeps the touch.
 */
public class ViewPager extends ViewGroup implements PagerAdapterObserver {

    /**
     * onPageScrolled fires on every scroll change, including the snaps made in measure and layout,
     * but only once the pager is ready for layout.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(ViewPager pager, int position, int positionOffsetPixels);
        /**
         * Sent only when the stop index actually changes, and before any settling animation
         * starts.
         */
        void onPageSelected(ViewPager pager, int stopIndex);
        /**
         * Gets one of the SCROLL_STATE_ constants, and only when the state changes.
         */
        void onPageScrollStateChanged(ViewPager pager, int state);
        /**
         * The pager came to rest at a stop, after a swipe or after setCurrentStopPoint.
         */
        void onScrollingFinished(ViewPager pager, int stopIndex);
        void onSizeChanged(ViewPager pager, int width, int height);
    }

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Holds the adapter's object for a page and that page's position; child views are matched to
     * it through isViewFromObject.
     */
    public static class ItemInfo {
        public Object object;
        public int position;
    }

    public PagerAdapter mAdapter;
    /**
     * Not sorted by position, so getItem and itemForView scan it from the start.
     */
    public final ArrayList<ItemInfo> mItems = new ArrayList<>();
    public OnPageChangeListener mOnPageChangeListener;
    /**
     * The stop being rested at or settled towards; measure and layout lower it to the last stop
     * when the stops shrink.
     */
    public int mCurrentStop;
    public int mPageMargin;
    /**
     * Pages kept on each side of the centre page; the setter keeps it at 1 or more.
     */
    public int mOffscreenPageLimit = 1;
    /**
     * Measure and layout re-snap the scroll to mCurrentStop only while this is idle, so a relayout
     * does not undo a drag or settle.
     */
    public int mScrollState = SCROLL_STATE_IDLE;
    public Scroller mScroller;
    public VelocityTracker mVelocityTracker;
    public final int mTouchSlop;
    public final int mMinimumFlingVelocity;
    public boolean mIsBeingDragged;
    /**
     * Once set, it holds for the rest of the gesture: a child claimed the move, a second finger
     * landed first, or the move went vertical.
     */
    public boolean mIsUnableToDrag;
    public float mInitialMotionX;
    public float mInitialMotionY;
    /**
     * Base for drag deltas; in onInterceptTouchEvent it moves only when a drag starts.
     */
    public float mLastMotionX;
    /**
     * Stop at touch down; targetStop keeps its result within one stop of it.
     */
    public int mDragStartStop;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        // The decelerating interpolator slows each settle as it nears the stop.
        mScroller = new Scroller(context, new DecelerateInterpolator());
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter stops being observed, then its pages are destroyed inside one update.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
            mAdapter.startUpdate(this);
            for (ItemInfo item : mItems) {
                mAdapter.destroyItem(this, item.position, item.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        // The stop resets to 0; the scroll offset follows at the next measure or layout, which
        // snap to the stop while idle.
        mCurrentStop = 0;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setPageMargin(int pageMargin) {
        mPageMargin = pageMargin;
        requestLayout();
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    public void setOffscreenPageLimit(int limit) {
        // E.g. 0 or -3 become 1, so the neighbours on both sides always exist.
        mOffscreenPageLimit = Math.max(1, limit);
        requestLayout();
    }

    public int getClientWidth() {
        // Uses the measured width, so it is 0 before the first measure and the pager is not ready
        // until then.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getCurrentStopPoint() {
        return mCurrentStop;
    }

    public boolean isDraggingOrScrolling() {
        return mScrollState != SCROLL_STATE_IDLE;
    }

    /**
     * The views of the pages that exist now.
     */
    public List<View> getExistingViews() {
        // A new list built from the children; changing it does not change the pager.
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    /**
     * Jumps to the stop without animation; the pager reports coming to rest there once idle.
     */
    public void setCurrentStopPoint(int stopIndex) {
        // A running settle is dropped so the pager stays at the jump target.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        mIsBeingDragged = false;
        setScrollState(SCROLL_STATE_IDLE);
        boolean changed = stopIndex != mCurrentStop;
        mCurrentStop = stopIndex;
        // Before the pager has a size, only the index is stored; onMeasure and onLayout scroll to
        // it later.
        if (isReadyForLayout()) {
            scrollTo(mAdapter.getPageStopPointOffset(stopIndex), 0);
            populate();
        }
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(this, stopIndex);
        }
        // Posted so the report comes after the current work; if a drag or settle has begun by
        // then, nothing is reported here.
        post(new Runnable() {
            @Override
            public void run() {
                if (mScrollState == SCROLL_STATE_IDLE) {
                    dispatchScrollingFinished();
                }
            }
        });
    }

    private boolean isReadyForLayout() {
        // All offset and width lookups depend on these three conditions; without a stop there is
        // no scroll target.
        return mAdapter != null && getClientWidth() > 0 && mAdapter.getPageStopCount() > 0;
    }

    /**
     * The left edge of a page: the widths and margins of the pages before it.
     */
    public int getPageLeft(int position) {
        // Linear in position: e.g. widths 300 and 400 with margin 10 put page 2 at 310 + 410 =
        // 720.
        int left = 0;
        for (int i = 0; i < position; i++) {
            left += mAdapter.getPageWidth(i) + mPageMargin;
        }
        return left;
    }

    /**
     * The page under the middle of the visible area.
     */
    public int getPageAtScrollX(int scrollX) {
        // The margin after a page counts as part of that page. E.g. widths 300 and 300, margin 20,
        // client width 200, scrollX 250: the centre 350 is past page 0's end at 320 and before
        // page 1's end at 640, so the result is 1.
        int center = scrollX + getClientWidth() / 2;
        int left = 0;
        int count = mAdapter.getPageCount();
        for (int i = 0; i < count; i++) {
            left += mAdapter.getPageWidth(i) + mPageMargin;
            if (center < left) {
                return i;
            }
        }
        // A centre past every page gives the last page; with no pages this is -1, which populate
        // avoids by returning early.
        return count - 1;
    }

    private int getMaxScrollX() {
        // Drags are clamped between 0 and this offset.
        return mAdapter.getPageStopPointOffset(mAdapter.getPageStopCount() - 1);
    }

    /**
     * Creates the pages within the offscreen limit of the current one and destroys the others.
     */
    public void populate() {
        if (!isReadyForLayout() || mAdapter.getPageCount() == 0) {
            return;
        }
        // The window centres on the page under the view's centre, not on the current stop, so it
        // follows a drag as it moves.
        int current = getPageAtScrollX(getScrollX());
        // E.g. current 5, limit 1 and 6 pages keep pages 4 and 5.
        int first = Math.max(0, current - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getPageCount() - 1, current + mOffscreenPageLimit);

        mAdapter.startUpdate(this);
        // Runs backwards so remove(i) does not skip an item; destroying comes before creating, all
        // within one startUpdate/finishUpdate pair.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo item = mItems.get(i);
            if (item.position < first || item.position > last) {
                mAdapter.destroyItem(this, item.position, item.object);
                mItems.remove(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (getItem(position) == null) {
                ItemInfo item = new ItemInfo();
                item.position = position;
                item.object = mAdapter.instantiateItem(this, position);
                mItems.add(item);
            }
        }
        // The centre page is made primary on every call, even when nothing changed.
        ItemInfo currentItem = getItem(current);
        if (currentItem != null) {
            mAdapter.setPrimaryItem(this, current, currentItem.object);
        }
        mAdapter.finishUpdate(this);
    }

    private ItemInfo getItem(int position) {
        for (ItemInfo item : mItems) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    /**
     * Children the adapter does not claim get neither measure nor layout.
     */
    private ItemInfo itemForView(View view) {
        for (ItemInfo item : mItems) {
            if (mAdapter.isViewFromObject(view, item.object)) {
                return item;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec's size under AT_MOST or EXACTLY and 0 under
        // UNSPECIFIED, so the content never sizes the pager.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Snapping before populate centres the window on the stop's page. E.g. with stop 7 and
        // only 5 stops left, the stop becomes 4.
        if (isReadyForLayout() && mScrollState == SCROLL_STATE_IDLE) {
            mCurrentStop = Math.min(mCurrentStop, mAdapter.getPageStopCount() - 1);
            scrollTo(mAdapter.getPageStopPointOffset(mCurrentStop), 0);
        }
        populate();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = itemForView(child);
            if (item != null) {
                // Each page gets exactly its adapter width and the height inside the padding.
                child.measure(MeasureSpec.makeMeasureSpec(mAdapter.getPageWidth(item.position), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes are not reported.
        if (mOnPageChangeListener != null && w > 0 && h > 0) {
            mOnPageChangeListener.onSizeChanged(this, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!isReadyForLayout()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = itemForView(child);
            if (item != null) {
                // Positions are content coordinates; children stay put while scrolling, and
                // scrollX shifts them all.
                int left = getPaddingLeft() + getPageLeft(item.position);
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        // Layout repeats the snap from measure so the scroll matches the stops as they are now.
        if (mScrollState == SCROLL_STATE_IDLE) {
            mCurrentStop = Math.min(mCurrentStop, mAdapter.getPageStopCount() - 1);
            scrollTo(mAdapter.getPageStopPointOffset(mCurrentStop), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnPageChangeListener != null && isReadyForLayout()) {
            int position = getPageAtScrollX(l);
            // The offset is scrollX minus the left edge of the page under the centre, so it can be
            // negative. E.g. widths 300, margin 20, client width 200, scrollX 250: page 1 starts
            // at 320, giving 250 - 320 = -70.
            mOnPageChangeListener.onPageScrolled(this, position, l - getPageLeft(position));
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(this, state);
        }
    }

    private void dispatchScrollingFinished() {
        // Skipped once the pager is no longer ready, e.g. when a posted report runs after the
        // adapter was removed.
        if (mOnPageChangeListener != null && isReadyForLayout()) {
            mOnPageChangeListener.onScrollingFinished(this, mCurrentStop);
        }
    }

    /**
     * True when a child under the point can still scroll horizontally by dx.
     */
    public boolean canScroll(View view, int dx, int x, int y) {
        // Children are tested topmost first, with the point moved into each child's coordinates,
        // counting the parent's scroll.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int scrollX = view.getScrollX();
            int scrollY = view.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // Uses -dx because a finger moving right (dx > 0) needs content that can scroll left. The
        // pager itself is left out, so only inner content can claim the gesture.
        return view != this && view.canScrollHorizontally(-dx);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isReadyForLayout()) {
            return false;
        }
        int action = ev.getActionMasked();
        // The gesture is over: flags are cleared and children keep the events.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionX = mLastMotionX = ev.getX();
            mInitialMotionY = ev.getY();
            mIsUnableToDrag = false;
            mDragStartStop = mCurrentStop;
            if (mScrollState == SCROLL_STATE_SETTLING) {
                // Catches the settling pages under the finger.
                mScroller.abortAnimation();
                mIsBeingDragged = true;
                setScrollState(SCROLL_STATE_DRAGGING);
            } else {
                mIsBeingDragged = false;
            }
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Several fingers belong to the page's zooming.
            mIsUnableToDrag = !mIsBeingDragged;
        } else if (action == MotionEvent.ACTION_MOVE && !mIsBeingDragged && !mIsUnableToDrag) {
            // mLastMotionX has not moved since the down, so dx here is the whole movement since
            // then.
            float dx = ev.getX() - mLastMotionX;
            float xDiff = Math.abs(ev.getX() - mInitialMotionX);
            float yDiff = Math.abs(ev.getY() - mInitialMotionY);
            // A child that can scroll this way is asked before the slop test and keeps the rest of
            // the gesture.
            if (dx != 0 && canScroll(this, (int) dx, (int) ev.getX(), (int) ev.getY())) {
                mIsUnableToDrag = true;
            } else if (xDiff > mTouchSlop && xDiff > yDiff) {
                // A drag needs more than the slop horizontally and more horizontal than vertical
                // movement.
                mIsBeingDragged = true;
                mLastMotionX = ev.getX();
                setScrollState(SCROLL_STATE_DRAGGING);
                // Parents stop intercepting, so an outer scrolling view cannot take the swipe from
                // here on.
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (yDiff > mTouchSlop) {
                mIsUnableToDrag = true;
            }
        }
        // Events are tracked even while only watching, so the release velocity includes the
        // movement before the drag began.
        trackVelocity(ev);
        // Returning true takes the rest of the gesture from the children, which receive a cancel.
        return mIsBeingDragged;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            // Obtained on first use and recycled in endDrag.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isReadyForLayout()) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionX = mLastMotionX = ev.getX();
                mInitialMotionY = ev.getY();
                mDragStartStop = mCurrentStop;
                // The scroll state is left as it is; an interrupted settle ends in the next
                // computeScroll, which finds the scroller finished and snaps to mCurrentStop.
                mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts here.
                if (!mIsBeingDragged && Math.abs(ev.getX() - mInitialMotionX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (mIsBeingDragged) {
                    // A finger moving left raises scrollX: e.g. scrollX 100, last x 500 and new x
                    // 470 give 130.
                    int scrollX = (int) (getScrollX() + mLastMotionX - ev.getX());
                    mLastMotionX = ev.getX();
                    scrollTo(Math.max(0, Math.min(getMaxScrollX(), scrollX)), 0);
                    populate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // In pixels per second; a negative value means the finger moved left.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    settleToStop(targetStop(mVelocityTracker.getXVelocity()));
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    // A cancel settles on the nearest stop, as a release without a fling would.
                    settleToStop(targetStop(0));
                }
                endDrag();
                break;
            default:
                break;
        }
        // Always true while ready, so the pager keeps receiving the gesture after its down.
        return true;
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * The stop nearest to the scroll position, or on a fling the next stop in its direction; at
     * most one stop from where the swipe began.
     */
    public int targetStop(float velocityX) {
        int scrollX = getScrollX();
        int count = mAdapter.getPageStopCount();
        int target = 0;
        for (int i = 0; i < count; i++) {
            // Strict < keeps the lower index on a tie.
            if (Math.abs(mAdapter.getPageStopPointOffset(i) - scrollX) < Math.abs(mAdapter.getPageStopPointOffset(target) - scrollX)) {
                target = i;
            }
        }
        // A fling left (negative velocity) moves forward to the first stop past scrollX, and a
        // fling right moves back to the last stop before it; below the minimum fling velocity the
        // nearest stop stands.
        if (velocityX < -mMinimumFlingVelocity) {
            while (target < count - 1 && mAdapter.getPageStopPointOffset(target) <= scrollX) {
                target++;
            }
        } else if (velocityX > mMinimumFlingVelocity) {
            while (target > 0 && mAdapter.getPageStopPointOffset(target) >= scrollX) {
                target--;
            }
        }
        // E.g. stops at 0, 500 and 1000, start stop 1, scrollX 620, velocity -2000: the nearest
        // stop is 1 (120 away), the fling moves it to 2, and the clamp to 0..2 keeps 2.
        return Math.max(mDragStartStop - 1, Math.min(mDragStartStop + 1, target));
    }

    private void settleToStop(int stopIndex) {
        boolean changed = stopIndex != mCurrentStop;
        mCurrentStop = stopIndex;
        int dx = mAdapter.getPageStopPointOffset(stopIndex) - getScrollX();
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(this, stopIndex);
        }
        // The pager is already at the stop, so it finishes at once; no animation would reach
        // computeScroll.
        if (dx == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            dispatchScrollingFinished();
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // The duration grows with distance up to 600 ms: dx 600 gives 300 ms and dx 1500 gives 600
        // ms.
        mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, 100 + Math.abs(dx) / 3));
        // Starts the frame loop that drives computeScroll.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScrollState != SCROLL_STATE_SETTLING) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            populate();
            postInvalidateOnAnimation();
        } else {
            // Ends exactly on the current stop's offset, even if the stops or widths changed
            // during the settle.
            scrollTo(mAdapter.getPageStopPointOffset(mCurrentStop), 0);
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            dispatchScrollingFinished();
        }
    }

    // PagerAdapterObserver

    @Override
    public void onChanged() {
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo item = mItems.get(i);
            // Only pages the adapter reports as gone are destroyed; the others keep their recorded
            // positions, and the next measure repopulates the window.
            if (mAdapter.getItemPosition(item.object) == PagerAdapter.POSITION_NONE) {
                mAdapter.destroyItem(this, item.position, item.object);
                mItems.remove(i);
            }
        }
        mAdapter.finishUpdate(this);
        requestLayout();
    }

    @Override
    public void onScrollStopsChanged() {
        requestLayout();
    }

    @Override
    public void onPageWidthsChanged() {
        requestLayout();
    }

    @Override
    public void onPageWidthChanged(int position) {
        requestLayout();
    }

    @Override
    public void onRemovedPageStopAtIndex(int stopIndex) {
        // Keeps the same stop: e.g. current 3 with stop 1 removed becomes 2. Removing the current
        // stop leaves the index on the stop that followed it.
        if (stopIndex < mCurrentStop) {
            mCurrentStop--;
        }
        requestLayout();
    }
}
