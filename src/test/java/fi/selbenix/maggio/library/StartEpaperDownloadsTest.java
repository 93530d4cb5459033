package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
 * issue, and deleting it there removes its files.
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
            await(() -> progress.isShown() && progress.getText().toString().matches("[1-9][0-9]?% .*"));
            slow.performClick();
            await(() -> !progress.isShown() && !slow.findViewById(R.id.m_progress).isShown());
            // The connection cut, the download went on from there (206) when the tap stopped it: once that
            // connection drops too, nothing tries again, and the reader doesn't open.
            String archive = "/dist/ksml/issues/" + CUT + "/archive.tar ";
            await(() -> IssueResponder.requests.contains(archive + "206"));
            Thread.sleep(5000);
            await(() -> true);
            assertNull(shadowOf(library).getNextStartedActivity());
            assertEquals(IssueResponder.requests.toString(), 2, IssueResponder.requests.stream().filter(r -> r.startsWith(archive)).count());

            // A downloaded issue in the downloads tab; deleting it there.
            showTab(library, 0);
            downloadFreeIssue(library);
            showTab(library, 3);
            RecyclerView grid = (RecyclerView) find(library.getWindow().getDecorView(),
                    v -> v.getId() == R.id.m_grid && v.isShown()).get(0);
            await(() -> grid.getChildCount() == 2);
            assertTrue(texts(grid).contains("Keskisuomalainen 14.12.2026"));
            find(library.getWindow().getDecorView(), v -> v.getId() == R.id.m_toolbar_delete_items_button && v.isShown()).get(0).performClick();
            grid.getChildAt(1).performClick();
            find(library.getWindow().getDecorView(), v -> v.getId() == R.id.m_toolbar_delete_items_delete_button && v.isShown()).get(0).performClick();
            await(() -> !issueFolder(FREE).exists() && grid.getChildCount() == 0);
        } finally {
            server.stop();
        }
    }
}
