/*
 * Opens the all-issues tab, scrolls to its second item and checks that it is the 13.12 issue
 * before tapping it. The test then expects the login activity to have been started. It also
 * expects no download_info request in the server's log and no folder on disk for LOCKED.
 */
package fi.selbenix.maggio.library;

import static fi.selbenix.maggio.library.EpaperSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** Tapping an issue without an entitlement downloads nothing: the sign-in opens instead. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartEpaperLockedIssueTest {
    @Test
    public void aLockedIssueOpensTheSignInAndIsNotDownloaded() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = openEpaper();
            showTab(library, 1);
            RecyclerView grid = (RecyclerView) find(library.getWindow().getDecorView(),
                    v -> v.getId() == R.id.m_recycler_grid && v.isShown()).get(0);
            // Position 1 may not be laid out yet, so the test scrolls to it and then waits for its
            // view holder.
            grid.scrollToPosition(1);
            View[] locked = new View[1];
            // The one-element array lets the lambda hand back the view it found, since a lambda
            // can only capture effectively final locals. A missing holder yields null, so the wait
            // goes on instead of throwing.
            await(() -> (locked[0] = grid.findViewHolderForAdapterPosition(1) == null ? null
                    : grid.findViewHolderForAdapterPosition(1).itemView) != null);
            assertEquals("Keskisuomalainen 13.12.2026", ((TextView) locked[0].findViewById(R.id.m_name)).getText().toString());
            locked[0].performClick();

            Intent[] started = new Intent[1];
            // The same array pattern keeps the intent, because Robolectric's
            // getNextStartedActivity removes each intent it returns.
            await(() -> (started[0] = shadowOf(library).getNextStartedActivity()) != null);
            assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
            // No request containing download_info means the tap started no download.
            assertTrue(IssueResponder.requests.stream().noneMatch(r -> r.contains("download_info")));
            assertFalse(issueFolder(LOCKED).exists());
        } finally {
            server.stop();
        }
    }
}
