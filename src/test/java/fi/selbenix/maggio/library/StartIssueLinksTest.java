/*
 * Shows pages of the downloaded free issue and taps them in page coordinates. Link areas must
 * start an activity with their address, and a tap outside them must start nothing. showPage and
 * tap are shared with the ad test. opened reads and removes the next started intent, so each
 * assertion sees only what its own tap opened. The overlay link is exercised by calling the
 * overlay's WebViewClient directly with its address.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;

/**
 * The free issue's page 2 has two link areas in its content data (a web address, an article) and
 * page 3 an HTML overlay whose link goes to the front page: a tap on each opens its address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartIssueLinksTest {

    /** The shown page of the reader at index, once it handles its links when asked to. */
    static PageView showPage(IssueReadingActivity reader, int index) {
        reader.mPagesFragment.setCurrentPage(reader.mIssue.getPage(index), "tap");
        PageView[] page = new PageView[1];
        // Only a shown PageView with the wanted index counts, so a neighbouring or off-screen page
        // is never returned.
        await(() -> (page[0] = (PageView) find(reader.getWindow().getDecorView(), v -> v instanceof PageView && v.isShown()
                && ((PageView) v).getPage().getIndexInIssue() == index).stream().findFirst().orElse(null)) != null);
        return page[0];
    }

    /** Taps the page at the point (x, y) of its 240 x 336 page coordinates. */
    static void tap(PageView page, float x, float y) {
        View spread = page;
        // The walk goes up to the enclosing SpreadView, so the events take the same path through
        // the spread as a real touch would.
        while (!(spread instanceof SpreadView)) {
            spread = (View) spread.getParent();
        }
        // Page coordinates are scaled by the page's width over 240 and offset by its left and top.
        // For example, a 540 px wide page gives a scale of 2.25, so (120, 80) lands 270 px right
        // of and 180 px below the page's corner.
        float scale = page.getWidth() / 240f;
        float sx = page.getLeft() + x * scale;
        float sy = page.getTop() + y * scale;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap rather than a drag or a long
        // press.
        spread.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sx, sy, 0));
        spread.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        await(() -> true);
    }

    private static String opened(IssueReadingActivity reader) {
        // Returns the address of the next started intent, or null if none was started. Reading it
        // also removes it from Robolectric's queue.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void linkAreasAndOverlayLinksOpenTheirAddresses() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            IssueReadingActivity reader = openReader(downloadFreeIssue(openEpaper()));
            PageView page = showPage(reader, 1);
            // The page must report that it handles links before any tap, or a tap could open
            // nothing.
            await(page::handlesLinks);

            // Heights 80 and 240 hit the two link areas, and 160 between them hits neither.
            tap(page, 120, 80);
            assertEquals("https://newsprovider.example/services/", opened(reader));
            tap(page, 120, 240);
            assertEquals("https://newsprovider.example/uutiset/5b0e6c1e-8d1a-4a53-9a41-0c2f5e6b7a01", opened(reader));
            // Outside the areas nothing opens.
            tap(page, 120, 160);
            assertEquals(null, opened(reader));

            // Page 3's overlay loads its index.html from the issue's folder; its link opens the front page.
            showPage(reader, 2);
            WebView[] overlay = new WebView[1];
            // The overlay WebView is found by the URL it last loaded, so no other WebView on
            // screen is taken for it.
            await(() -> (overlay[0] = (WebView) find(reader.getWindow().getDecorView(), v -> v instanceof WebView
                    && String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()).endsWith("/overlays/o1/index.html"))
                    .stream().findFirst().orElse(null)) != null);
            // Calling the client's shouldOverrideUrlLoading directly runs the same handling as a
            // link click in the overlay, without rendering the HTML.
            shadowOf(overlay[0]).getWebViewClient().shouldOverrideUrlLoading(overlay[0], "https://newsprovider.example/front/");
            assertEquals("https://newsprovider.example/front/", opened(reader));
        } finally {
            server.stop();
        }
    }
}
