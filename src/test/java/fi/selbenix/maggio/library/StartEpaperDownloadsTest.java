/*
 * Covers two flows against the content server: cancelling an archive download by tapping its issue
 * a second time, and deleting a downloaded issue from the downloads tab. The first part waits for
 * a partial percentage and taps again. It then checks that the archive was fetched exactly twice
 * and that the reader never started. The second part downloads the free issue and switches to tab
 * 4. It presses the delete buttons through tapOnScreen, which asserts that each one really lies
 * inside the tab area and clear of the bottom bar.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * A second tap on an issue whose archive is coming in stops its download; the downloads tab lists a downloaded
 * issue, and deleting it there, with the tab's delete buttons on screen, removes its files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperDownloadsTest {
    @Test
    public void aDownloadIsCancelledAndADownloadedIssueDeleted() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            // The issue's archive breaks off after its first 4 kB: the issue's view shows how far it got.
            View slow = archiveIssue(library, 2);
            slow.performClick();
            TextView progress = slow.findViewById(R.id.m_progress_text);
            // The regex accepts 1 to 99 followed by a percent sign and a space. Text such as "7%
            // ..." matches, while "0% ..." and "100% ..." do not, so the second tap lands while
            // the download is really partway.
            await(() -> progress.isShown() && progress.getText().toString().matches("[1-9][0-9]?% .*"));
            slow.performClick();
            // Both the text and the bar must hide; if either still shows, the cancel has not
            // reached the issue's view.
            await(() -> !progress.isShown() && !slow.findViewById(R.id.m_progress).isShown());
            // The connection cut, the download went on from there (206) when the tap stopped it: once that
            // connection drops too, nothing tries again, and the reader doesn't open.
            String archive = "/dist/ksml/issues/" + CUT + "/archive.tar ";
            // Waiting for the 206 entry ensures the resumed request had begun before the test
            // checks that nothing is requested after it.
            await(() -> IssueResponder.requests.contains(archive + "206"));
            // The fixed sleep leaves time for any further archive request to reach the server
            // before the requests are counted.
            Thread.sleep(5000);
            await(() -> true);
            assertNull(shadowOf(library).getNextStartedActivity());
            // Exactly 2 archive requests are allowed, the first 200 and the resumed 206; a third
            // would be a retry after the cancel. The full request list is the failure message, to
            // show what came.
            assertEquals(IssueResponder.requests.toString(), 2, IssueResponder.requests.stream().filter(r -> r.startsWith(archive)).count());

            // A downloaded issue in the downloads tab; deleting it there.
            showTab(library, 0);
            // The free issue is downloaded from tab 0 so that the downloads tab has an issue to
            // list.
            downloadFreeIssue(library);
            showTab(library, 4);
            // The pager scrolls to the tab as the window is drawn.
            ViewPager pager = (ViewPager) find(library.getWindow().getDecorView(), v -> v instanceof ViewPager && v.isShown()).get(0);
            // Tab 4 starts at 4 times the pager width, for example 4 * 1080 = 4320. The frames
            // keep being drawn until scrollX reaches that value.
            frames(library, () -> pager.getScrollX() == 4 * pager.getWidth());
            RecyclerView grid = (RecyclerView) find(library.getWindow().getDecorView(),
                    v -> v.getId() == R.id.m_grid && v.isShown()).get(0);
            await(() -> grid.getChildCount() == 2);
            assertTrue(texts(grid).contains("Keskisuomalainen 14.12.2026"));
            // The toolbar's delete button comes first, then the click on child 1, then the confirm
            // button. tapOnScreen checks that each button is visible and reachable before clicking
            // it.
            tapOnScreen(library, R.id.m_toolbar_delete_items_button);
            grid.getChildAt(1).performClick();
            tapOnScreen(library, R.id.m_toolbar_delete_items_delete_button);
            // The free issue's folder must leave the disk as well as the grid, so both are awaited
            // together.
            await(() -> !issueFolder(FREE).exists() && grid.getChildCount() == 0);
        } finally {
            server.stop();
        }
    }

    /** Taps the shown button only if it lies on screen: inside the tab area, not under the bottom bar. */
    private static void tapOnScreen(LibraryActivity library, int id) {
        View button = find(library.getWindow().getDecorView(), v -> v.getId() == id && v.isShown()).get(0);
        // The window position and size read below are only meaningful once no layout is pending.
        await(() -> !button.isLayoutRequested());
        Rect onWindow = rectOnWindow(button);
        Rect tabs = rectOnWindow(library.findViewById(R.id.m_library_tabs_container));
        Rect bottomBar = rectOnWindow(library.findViewById(R.id.m_bottom_navigation_bar));
        // An empty rect means the button has no size. Rect.contains also requires the button to
        // fall wholly inside the tabs container; sharing an edge with it is allowed.
        assertTrue(onWindow + " in " + tabs, !onWindow.isEmpty() && tabs.contains(onWindow));
        // Touching edges don't count for Rect.intersects, but any shared area with the bottom bar
        // fails the test.
        assertFalse(onWindow + " under " + bottomBar, Rect.intersects(onWindow, bottomBar));
        button.performClick();
    }

    /**
     * Builds the view's bounds in window coordinates from its top-left and size. For example, a
     * 1080 x 120 view at (0, 1800) gives Rect(0, 1800, 1080, 1920).
     */
    private static Rect rectOnWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
