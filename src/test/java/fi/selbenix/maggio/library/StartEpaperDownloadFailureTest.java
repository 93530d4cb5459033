/*
 * Taps the second archive issue, whose archive download breaks off, and checks the failure path.
 * The user gets a toast with the error text and no activity is started. The archive is requested
 * once in full and then resumed, the partial issue folder stays on disk, and the progress bar is
 * hidden. The server is stopped in finally whatever the outcome.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** An issue whose archive breaks off midway: the download fails with a message, and the reader doesn't open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperDownloadFailureTest {
    @Test
    public void aDownloadBrokenOffMidwayTellsTheUser() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            View issue = archiveIssue(library, 2);
            issue.performClick();
            // The toast appears only after the download has failed, so the test waits for it
            // before reading its text.
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("The issue could not be opened.", ShadowToast.getTextOfLatestToast());
            // A null next-started activity means the failed download never led on to the reader.
            assertNull(shadowOf(library).getNextStartedActivity());
            // The download went on from where it broke off, and what came is kept for a later try.
            String archive = "/dist/ksml/issues/" + CUT + "/archive.tar ";
            // Each entry of IssueResponder.requests reads as a path followed by a status code. The
            // 200 is the first full response, and the 206 is the partial-content answer to the
            // resumed request.
            assertTrue(IssueResponder.requests.containsAll(Arrays.asList(archive + "200", archive + "206")));
            assertTrue(issueFolder(CUT).isDirectory());
            // The progress bar must be gone once the failure is reported, or the view would still
            // look as if it were downloading.
            assertFalse(issue.findViewById(R.id.m_progress).isShown());
        } finally {
            server.stop();
        }
    }
}
