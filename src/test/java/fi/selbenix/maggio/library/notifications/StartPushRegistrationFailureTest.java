/*
 * Checks, after a normal start, what happens to a push registration sent while the content server
 * is down. The server is stopped before each new token and restarted after a chosen real-time
 * wait. After two seconds the retries still reach it, but after twelve they have run out. A pause,
 * a UI-hidden trim and a resume then stand for leaving the app and coming back, and the test
 * checks that this does not resend the dropped registration. PushResponder records the topics of
 * each registered token and the bodies of all registration requests.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import contentserver.PushResponder;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: a registration that can't reach the registration service is only logged. The
 * download layer tries it again after 1, 3 and 5 seconds, so a short outage loses nothing; after a
 * longer one the registration is dropped, and coming back to the foreground doesn't send it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPushRegistrationFailureTest {

    @Test
    public void aFailedRegistrationIsRetriedThenDropped() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();

            // Stopping the server first makes the registration for the new token fail on its first
            // try.
            server.stop();
            service.onNewToken("token-retried");
            // Two seconds falls inside the retry window, so the restarted server is up in time for
            // a later retry.
            waitSeconds(2);
            server = ContentServer.startDefault();
            MainLooper.runUntil(() -> PushResponder.TOPICS_BY_TOKEN.containsKey("token-retried"), 20_000);
            // A retried registration carries the same topics as a first one would.
            assertEquals(List.of("breaking", "issues"), PushResponder.TOPICS_BY_TOKEN.get("token-retried"));

            server.stop();
            service.onNewToken("token-dropped");
            // Twelve seconds outlasts every retry, so the registration is dropped before the
            // server comes back.
            waitSeconds(12);
            server = ContentServer.startDefault();
            Application app = RuntimeEnvironment.getApplication();
            // Pausing, trimming with TRIM_MEMORY_UI_HIDDEN and resuming is the sequence the app
            // sees when it goes to the background and returns to the foreground.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(library);
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(library);
            // This wait gives a resend on returning to the foreground time to reach the server
            // before the check.
            waitSeconds(5);
            // The check covers every registration body the server received, not only the last one.
            assertTrue(PushResponder.RECEIVED.get("/push/registrations").stream().noneMatch(body -> body.contains("token-dropped")));
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper for that many seconds of real time (the download layer's retries wait so). */
    private static void waitSeconds(int seconds) {
        // This waits on the wall clock, not on Robolectric's looper clock, because the retries
        // wait in real time. The timeout is 5 seconds longer than the wait, so a 2-second wait has
        // 7 seconds before it fails.
        long end = System.currentTimeMillis() + seconds * 1000L;
        MainLooper.runUntil(() -> System.currentTimeMillis() > end, seconds * 1000L + 5_000);
    }
}
