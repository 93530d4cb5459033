/*
 * Checks how ViewPager lays out pages of unequal width and which stop it picks after a swipe. The
 * adapter gives three pages, 1000, 2000 and 1000 wide, in a 1000x500 viewport. It also gives four
 * stops at scroll offsets 0, 1000, 2000 and 3000, so the wide middle page has a stop on each half.
 * The second test sets the drag's start stop and the scroll position by hand, then asks targetStop
 * for a given fling velocity.
 */
package fi.selbenix.maggio.reader.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Three pages, the middle one two screens wide with a stop on each half, as a two-page spread in
 * one-page portrait mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewPagerTest {
    private static final int[] WIDTHS = {1000, 2000, 1000};
    /**
     * The scroll offset of each stop.
     */
    private static final int[] STOPS = {0, 1000, 2000, 3000};

    private final ViewPager mPager = new ViewPager(RuntimeEnvironment.getApplication());

    private void layOut() {
        mPager.setAdapter(new PagerAdapter() {
            public int getPageCount() { return WIDTHS.length; }
            public int getPageStopCount() { return STOPS.length; }
            public int getPageStopPointOffset(int i) { return STOPS[i]; }
            public int getPageWidth(int i) { return WIDTHS[i]; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            // The tag keeps the position so that the test can tell the views apart after layout.
            public Object instantiateItem(ViewGroup container, int position) {
                View view = new View(container.getContext());
                view.setTag(position);
                container.addView(view);
                return view;
            }
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // One screen is 1000 wide, the width of a single page.
        mPager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        mPager.layout(0, 0, 1000, 500);
    }

    @Test
    public void pagesLieSideBySideAndAStopScrollsToItsOffset() {
        layOut();
        mPager.setCurrentStopPoint(2);
        // Measured and laid out again after the stop is set, before the checks.
        mPager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        mPager.layout(0, 0, 1000, 500);

        // Stop 2 is at offset 2000, the second half of the wide page.
        assertEquals(2000, mPager.getScrollX());
        // All three pages have views.
        assertEquals(3, mPager.getChildCount());
        for (View view : mPager.getExistingViews()) {
            int position = (Integer) view.getTag();
            // Each page starts where the one before it ends: 0, then 0 + 1000, then 1000 + 2000.
            assertEquals(new int[] {0, 1000, 3000}[position], view.getLeft());
            assertEquals(WIDTHS[position], view.getWidth());
        }
    }

    @Test
    public void aSwipeEndsOnTheNearestStopOrOneStopOnInItsFlingDirection() {
        layOut();
        // Set directly, as if a drag had begun at stop 2.
        mPager.mDragStartStop = 2;
        mPager.scrollTo(2300, 0);
        // At 2300 with no fling, stop 2 at 2000 is nearer than stop 3 at 3000.
        assertEquals(2, mPager.targetStop(0));
        // A negative velocity goes on to stop 3 and a positive one stays at stop 2. These are the
        // two stops on either side of 2300.
        assertEquals(3, mPager.targetStop(-5000));
        assertEquals(2, mPager.targetStop(5000));
        mPager.scrollTo(2600, 0);
        // At 2600, stop 3 is the nearer one.
        assertEquals(3, mPager.targetStop(0));

        mPager.mDragStartStop = 0;
        // From a drag begun at stop 0, the same position gives stop 1, not 3, so the result stays
        // within one stop of where the drag started.
        assertEquals(1, mPager.targetStop(0));
    }
}
