/*
 * Follows a free issue from tap to reading. The issue's view shows a progress indicator, and the
 * download requests download_info, metadata and archive. A page image reaches the issue folder,
 * and the started intent opens the reader on page index 0. The test then samples a drawn pixel to
 * check that the page image itself is on screen, and uses the thumbnail grid to jump to page index
 * 3.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.view.PageView;

/** Tapping a free issue downloads it with progress on its view, then the reader shows its pages and thumbnail grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperReadingTest {
    private static int page(IssueReadingActivity reader) {
        return reader.mPagesFragment.getCurrentPage().getIndexInIssue();
    }

    @Test
    public void aFreeIssueDownloadsAndOpensOnItsFirstPage() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            View issueView = latestIssues(library).getChildAt(0);
            issueView.performClick();
            // Idling the main looper lets the work queued by the click run, so the progress views
            // can show before they are checked.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The issue's view shows the download going on.
            assertTrue(issueView.findViewById(R.id.m_progress).isShown() || issueView.findViewById(R.id.m_issue_loading_progress).isShown());
            Intent[] started = new Intent[1];
            // The intent is captured in the array because getNextStartedActivity removes it from
            // Robolectric's queue, and openReader needs it later.
            await(() -> (started[0] = org.robolectric.Shadows.shadowOf(library).getNextStartedActivity()) != null);
            String issue = "/dist/ksml/issues/" + FREE + "/";
            // The request list itself is the failure message, to show what was fetched when an
            // expected entry is missing.
            assertTrue(IssueResponder.requests.toString(), IssueResponder.requests.containsAll(Arrays.asList(
                    "/dist/ksml/v4/download_info.json 200", issue + "metadata.xml 200", issue + "archive.tar 200")));
            // A page image on disk shows that the archive's contents reached the issue folder.
            assertTrue(new File(issueFolder(FREE), "contents-1/pages/p4.jpg").isFile());

            // Page 1, drawn from its page image (the page's blue masthead).
            IssueReadingActivity reader = openReader(started[0]);
            assertEquals(0, page(reader));
            View pages = reader.findViewById(R.id.maggioReaderSpreadsPager);
            // An ARGB_8888 bitmap the size of the pager. Each try redraws the pager into it, so a
            // page image that loads after the first draw is still caught.
            Bitmap screen = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
            await(() -> {
                pages.draw(new Canvas(screen));
                // The pixel sits at the horizontal centre, 20 px below the top, where the masthead
                // lies.
                int masthead = screen.getPixel(pages.getWidth() / 2, 20);
                // In an ARGB pixel, blue is the low byte and red is bits 16 to 23, and the test
                // passes when blue exceeds red by more than 0x30 (48). For example, 0xFF2050C0 has
                // blue 192 and red 32, and 192 > 80, while a grey pixel with equal channels fails.
                return (masthead & 0xff) > ((masthead >> 16) & 0xff) + 0x30;
            });

            // The thumbnail grid opens the page tapped.
            reader.findViewById(R.id.show_thumbnail_grid_button).performClick();
            // The grid exists only after the button click, so findViewById returns null until
            // then.
            await(() -> reader.findViewById(R.id.thumbnail_grid_view) != null);
            GridView grid = reader.findViewById(R.id.thumbnail_grid_view);
            await(() -> grid.getChildCount() > 0);
            // Grid children are picked by page index, not by position, so the tap reaches the page
            // with index 3 whatever order the grid uses.
            PageView last = (PageView) find(grid, v -> v instanceof PageView).stream()
                    .filter(v -> ((PageView) v).getPage().getIndexInIssue() == 3).findFirst().get();
            last.performClick();
            await(() -> page(reader) == 3);
        } finally {
            server.stop();
        }
    }
}
