/*
 * Checks the review prompt after a normal start. Two launches are recorded beforehand in the
 * default preferences the app reads, so the library's own start is the third launch. The prompt
 * must then be showing, and its positive button must start the store's view intent for this
 * package.
 */
package fi.selbenix.maggio.library.reviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import contentserver.ContentServer;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * The review prompt from the start: on the third launch within the config's period
 * (review_prompt.app_launches) the prompt appears, and its yes button opens the store.
 */
@RunWith(RobolectricTestRunner.class)
public class StartReviewPromptTest {

    @Test
    public void thirdLaunchPromptsAndOpensTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two earlier launches, as the app recorded them.
        ReviewPromptTracker earlier = new ReviewPromptTracker(6, PreferenceManager.getDefaultSharedPreferences(app));
        earlier.onAppLaunch();
        earlier.onAppLaunch();
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // Nothing waits for the dialog here, so it must already be showing once startLibrary
            // returns.
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click posted before the test reads the
            // started intent.
            shadowOf(library.getMainLooper()).idle();
            Intent store = shadowOf(library).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The store link is built from the app's own package name, so it always points at the
            // app under test.
            assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        } finally {
            server.stop();
        }
    }
}
