/*
 * Signs in through the login screen against the content server as a user whose tokens expire after
 * two seconds, waits for the token to lapse, then drives the library's token refresher through its
 * callback and checks the stored authorization after each refresh. The server is started first and
 * stopped in finally, so a failing assertion does not leave it running.
 */
package fi.selbenix.maggio.library.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.login.ui.SignInSteps;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/** From the start: the library's AuthorizationTokenRefresher renews an expired token; an unknown one it can't. */
@RunWith(RobolectricTestRunner.class)
public class StartTokenRefreshTest {

    @Test
    public void expiredTokenIsRenewed() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            LoginActivity login = SignInSteps.openSignIn(library);
            SignInSteps.fill(login, "lyhyt", "salasana3"); // a user whose tokens last 2 seconds
            SignInSteps.click(login.mTopButtonView, "Kirjaudu");
            MainLooper.runUntil(login::isFinishing, 20_000);
            UserProfile profile = UserProfile.newInstance(library);
            // The stored value carries a scheme prefix, and stripping it gives the raw token that
            // the responder can look up.
            String expired = profile.getAuthorization().substring("MaggioBearer ".length());
            // Sleeping past the two-second lifetime means the responder no longer maps the token
            // to a user, which the next assertion confirms before any refresh.
            Thread.sleep(2500);
            assertNull(SignInResponder.userOfToken(expired));

            assertEquals(true, refresh(library));
            String renewed = profile.getAuthorization().substring("MaggioBearer ".length());
            assertNotEquals(expired, renewed);
            assertEquals("lyhyt", SignInResponder.userOfToken(renewed));

            // When the service does not know the token, the refresh reports failure and the stored
            // authorization stays exactly as it was set.
            profile.setTokenAuthorization("tuntematon");
            assertEquals(false, refresh(library));
            assertEquals("MaggioBearer tuntematon", profile.getAuthorization());
        } finally {
            server.stop();
        }
    }

    private static Boolean refresh(LibraryActivity library) {
        // The callback may run later on the looper, so its result goes into a one-element array
        // that await polls until it is non-null. Returning Unit satisfies the Kotlin function
        // type.
        Boolean[] result = new Boolean[1];
        library.mAuthorizationTokenRefresher.refresh(success -> {
            result[0] = success;
            return kotlin.Unit.INSTANCE;
        });
        return SignInSteps.await(() -> result[0]);
    }
}
