/*
 * Drives the reader of a downloaded free issue through the thumbnail grid to the contents drawer.
 * It checks that the drawer lists three named entries, then taps the third and checks that the
 * pages fragment lands on the page with issue index 3. The content server starts first and is
 * always stopped in the finally block, so a failed assertion doesn't leave it running for the next
 * test.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;

/** The thumbnail grid's contents button opens the drawer of the issue's articles; tapping one opens its first page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperContentsTest {
    @Test
    public void theContentsDrawerOpensTheArticleTapped() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            IssueReadingActivity reader = openReader(downloadFreeIssue(openEpaper()));
            reader.findViewById(R.id.show_thumbnail_grid_button).performClick();
            // The contents button lives in the thumbnail grid, which appears only after the click
            // above, so looking it up at once would return null.
            await(() -> reader.findViewById(R.id.thumbnail_grid_toc_button) != null);
            reader.findViewById(R.id.thumbnail_grid_toc_button).performClick();

            DrawerLayout drawer = reader.findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
            ListView contents = reader.findViewById(R.id.maggioReaderIssueTocListView);
            // Both conditions are needed because the drawer can report open before the list has
            // laid out its three rows, and the getChildAt call below relies on those rows
            // existing.
            frames(reader, () -> drawer.isDrawerOpen(contents) && contents.getChildCount() == 3);
            assertTrue(texts(contents).containsAll(Arrays.asList("Etusivu", "Kotimaa", "Urheilu")));

            View sports = contents.getChildAt(2);
            // Row 2 is the third entry, and passing its view, position and adapter id makes the
            // same call a user tap on that row would.
            contents.performItemClick(sports, 2, contents.getItemIdAtPosition(2));
            frames(reader, () -> !drawer.isDrawerOpen(contents) && reader.mPagesFragment.isResumed());
            // Indexes are zero-based, as the reading test's page 1 at index 0 shows, so the tapped
            // article opens on the issue's fourth page.
            assertEquals(3, reader.mPagesFragment.getCurrentPage().getIndexInIssue());
        } finally {
            server.stop();
        }
    }
}
