/*
 * Checks the library's e-paper tabs against the content server. The latest-issues tab lists one
 * newest issue per product with its real cover bitmap, and the issue metadata was requested twice,
 * the second time answered with 304. The all-issues grid holds one item per issue directory in the
 * server's data. The third tab shows its editorial picks once their feed arrives.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** The e-paper tabs show the stand-in's issues with their covers, from the issue list fetched with its ETag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperIssueListTest {
    @Test
    public void issueTabsShowTheIssuesWithTheirCovers() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            // Latest issues: the newest issue of each main product tag, with its cover drawn.
            assertEquals(Arrays.asList("Keskisuomalainen 14.12.2026", "Viikkolehti 10.12.2026"), texts(latestIssues(library)));
            ImageView cover = latestIssues(library).getChildAt(0).findViewById(R.id.m_image);
            // The loading placeholder is a small bitmap: the cover is the 240 px one.
            await(() -> cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 240);
            // The list was fetched again with its ETag, and the stand-in answered "not modified".
            assertEquals(Arrays.asList("/dist/ksml/v4/issues_metadata.json 200", "/dist/ksml/v4/issues_metadata.json 304"),
                    IssueResponder.requests);

            // All issues: the newest on top, then the rest of both product tags, one per issue of the stand-in.
            showTab(library, 1);
            RecyclerView grid = (RecyclerView) find(library.getWindow().getDecorView(),
                    v -> v.getId() == R.id.m_recycler_grid && v.isShown()).get(0);
            assertTrue(texts(grid).contains("Keskisuomalainen 14.12.2026"));
            // The expected count is read from the server's data folder named by the
            // contentserver.data system property. list() gives one entry per file or directory
            // under issues, so adding an issue there raises the expected count with it.
            assertEquals(new java.io.File(System.getProperty("contentserver.data"), "appdata.example/dist/ksml/issues").list().length,
                    grid.getAdapter().getItemCount());

            // The springboard, with the editorial picks of its feed.
            showTab(library, 2);
            List<String> picks = Arrays.asList("Toimitus suosittelee", "Kotimaan uutiset", "Paikalliset");
            // The picks come from their own feed, after the tab shows.
            await(() -> texts(library.getWindow().getDecorView()).containsAll(picks));
            // Reading the texts a second time gives the failure message, which lists everything on
            // screen if a pick is ever missing.
            List<String> shown = texts(library.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.containsAll(picks));
        } finally {
            server.stop();
        }
    }
}
