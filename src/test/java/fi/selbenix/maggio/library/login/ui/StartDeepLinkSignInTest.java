/*
 * Starts the library once, then opens three sign-in links through LaunchActivity and checks the
 * user profile after each, against the content server that the test starts and stops. The first
 * link carries credentials, the second an unknown token, and the third is the redirect target that
 * the server's web login returns. open also confirms that the system routes each link to
 * LaunchActivity, then waits until LaunchActivity starts the library.
 */
package fi.selbenix.maggio.library.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: sign-in links open LaunchActivity, whose ExternalUrlLoginHandler signs in before
 * the library opens; a token the service doesn't know leaves the user signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDeepLinkSignInTest {

    @Test
    public void signInLinksSignInBeforeTheLibraryOpens() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            StartChainTest.startLibrary();
            // The same profile instance is checked after every link, so it must see the sign-ins
            // that follow.
            UserProfile profile = UserProfile.newInstance(RuntimeEnvironment.getApplication());

            open("fi.keskisuomalainen.areader://login?username=tilaaja&password=salasana1");
            // The issues authorization answers Basic credentials with a token, which replaces them.
            assertEquals("tilaaja", SignInResponder.userOfToken(profile.getAuthorization().substring("MaggioBearer ".length())));

            open("fi.keskisuomalainen.areader://login?token=tuntematon&displayname=Tiina");
            // The unknown token leaves the user unauthenticated, even though the earlier link had
            // signed the user in.
            assertFalse(profile.isAuthenticated());

            // The link that the web login page sends a browser to.
            String link = SignInSteps.submitWebLogin("username=tilaaja&password=salasana1").getHeaderField("Location");
            open(link);
            assertEquals("MaggioBearer " + Uri.parse(link).getQueryParameter("token"), profile.getAuthorization());
            assertEquals("Tiina Tilaaja", profile.getUserName());
        } finally {
            server.stop();
        }
    }

    /** Opens the link as the system does, and runs LaunchActivity until it starts the library. */
    private static void open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving the implicit intent checks that the manifest sends this link to LaunchActivity
        // before that activity is built directly.
        assertEquals(LaunchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        // setClass makes the view intent explicit, so Robolectric can build LaunchActivity with
        // the link as its data.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class)).setup().get();
        Intent[] started = new Intent[1];
        MainLooper.runUntil(() -> {
            // Advancing the clock on each pass lets the delayed steps of the sign-in run until a
            // start is recorded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (started[0] = shadowOf(launch).getNextStartedActivity()) != null;
        }, 20_000);
        assertEquals(LibraryActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
