/*
 * Drives the reader's spread pager with touches on the window. A double tap in the middle zooms
 * the first spread to its maximum. A swipe then pans it without changing the stop, and a second
 * double tap zooms it back to 1. Two further swipes turn to page indexes 1 and 2. Each step waits
 * on its own condition before the next input, so every gesture starts from a settled state.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;

/**
 * In the reader, a double tap zooms the page, which a swipe then pans, and a second one zooms it back; a swipe
 * turns the page. Touches go through the window; the test draws each frame, as the display does (the pager
 * settles on a stop while drawing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperPagingTest {
    /**
     * The zero-based index of the reader's current page.
     */
    private static int page(IssueReadingActivity reader) {
        return reader.mPagesFragment.getCurrentPage().getIndexInIssue();
    }

    @Test
    public void aSwipeTurnsThePageAndADoubleTapZooms() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            IssueReadingActivity reader = openReader(downloadFreeIssue(library));
            SpreadPager pager = reader.findViewById(R.id.maggioReaderSpreadsPager);
            float w = pager.getWidth();
            float h = pager.getHeight();
            // The spread is chosen by its index in the issue rather than its child position,
            // because the pager also holds other spreads as children.
            SpreadView first = (SpreadView) find(pager, v -> v instanceof SpreadView && ((SpreadView) v).getSpread().getIndexInIssue() == 0).get(0);

            doubleTap(reader, w / 2, h / 2);
            // Both conditions must hold before the zoom is read, so the comparison below sees its
            // final value.
            frames(reader, () -> first.isZoomed() && first.mZoom == null);
            // The tolerance of 0.01 allows for float rounding in the zoom.
            assertEquals(first.getMaxZoom(), first.getCurrentZoom(), 0.01f);
            float translation = first.mCurrentTranslateX;
            // The swipe runs from 80% to 20% of the width, for example from 864 to 216 px on a
            // 1080 px pager. While the spread is zoomed it should pan the page, so the stop stays
            // at 0 and the translation moves by more than 1 px.
            touch(reader, w * 0.8f, h / 2, w * 0.2f, h / 2, 10);
            // A full second of drawn frames gives any fling or settle time to finish before the
            // stop point and translation are checked.
            long until = SystemClock.uptimeMillis() + 1000;
            frames(reader, () -> SystemClock.uptimeMillis() > until);
            assertEquals(0, pager.getCurrentStopPoint());
            assertNotEquals(translation, first.mCurrentTranslateX, 1f);

            doubleTap(reader, w / 2, h / 2);
            frames(reader, () -> !first.isZoomed());
            // Zero tolerance: zooming back out must restore a scale of exactly 1.
            assertEquals(1f, first.getCurrentZoom(), 0f);

            // Unzoomed, a swipe from 80% to 10% of the width turns the page. Each swipe is waited
            // out before the next, so the second one starts from page index 1.
            touch(reader, w * 0.8f, h / 2, w * 0.1f, h / 2, 10);
            frames(reader, () -> page(reader) == 1);
            touch(reader, w * 0.8f, h / 2, w * 0.1f, h / 2, 10);
            frames(reader, () -> page(reader) == 2);
            // Pages 2 and 3 make one spread: no margin between them.
            assertEquals(2 * (int) w + pager.getPageMargin(), pager.getScrollX());
        } finally {
            server.stop();
        }
    }
}
