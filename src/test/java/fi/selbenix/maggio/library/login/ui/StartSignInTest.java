/*
 * Takes a locked issue from the library through the username-and-password form to the opened
 * issue, against a local content server. The two empty-field submits are checked by the error set
 * on the matching text field. The wrong-password submit is checked by the alert text, and the
 * profile must stay unauthenticated. The right password finishes the activity with RESULT_OK,
 * stores an authorization whose token the server maps back to the user, and leads to an
 * entitlements request for that user. Passing the login result back to the library then opens a
 * reader and requests the issue archive.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.alertAfter;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.click;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import contentserver.SignInResponder;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * From the start: a locked issue asks for sign-in; the form's errors, then a sign-in that stores the
 * token and fetches the entitlements, after which the issue opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSignInTest {

    @Test
    public void signInWithUsernameAndPassword() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            Intent signIn = SignInSteps.tapLockedIssue(library);
            assertEquals(LoginActivity.class.getName(), signIn.getComponent().getClassName());
            // The intent from `tapLockedIssue` builds the activity unchanged, so the login screen
            // gets whatever the library put on it; `setup` takes it through to resumed.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
            UserProfile profile = UserProfile.newInstance(login);

            fill(login, "", "salasana1");
            click(login.mTopButtonView, "Kirjaudu");
            // `getError` returns a CharSequence. `String.valueOf` turns a missing error into the
            // text "null", so the comparison fails instead of throwing.
            assertEquals("This field is required.", String.valueOf(login.mTextFields[0].getError()));
            fill(login, "tilaaja", "");
            click(login.mTopButtonView, "Kirjaudu");
            // With a username but no password, the error goes to the second field, with the same
            // wording the alert uses for a rejected sign-in.
            assertEquals("Incorrect username or password.", String.valueOf(login.mTextFields[1].getError()));

            fill(login, "tilaaja", "väärä");
            assertEquals("Incorrect username or password.", alertAfter(() -> click(login.mTopButtonView, "Kirjaudu")));
            assertFalse(profile.isAuthenticated());

            fill(login, "tilaaja", "salasana1");
            click(login.mTopButtonView, "Kirjaudu");
            MainLooper.runUntil(login::isFinishing, 20_000);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            String authorization = profile.getAuthorization();
            assertTrue(authorization, authorization.startsWith("MaggioBearer "));
            // The prefix is 13 characters including its trailing space; cutting it off leaves only
            // the raw token for `userOfToken`.
            assertEquals("tilaaja", SignInResponder.userOfToken(authorization.substring("MaggioBearer ".length())));
            assertTrue(SignInResponder.RECEIVED.toString(),
                    SignInResponder.RECEIVED.contains("GET /dist/ksml/v4/issues_authorization.json for tilaaja"));

            // Back in the library, the issue that was locked opens.
            shadowOf(library).receiveResult(signIn, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            // `await` keeps trying until `reader` returns non-null, because the issue opens only
            // after the library has handled the login result.
            SignInSteps.await(() -> SignInSteps.reader(library));
            // The trailing space ends the path, so only this exact archive path matches, whatever
            // follows it in the recorded entry.
            assertTrue(IssueResponder.requests.toString(), IssueResponder.requests.stream()
                    .anyMatch(r -> r.startsWith("/dist/ksml/issues/" + SignInSteps.LOCKED_ISSUE + "/archive.tar ")));
        } finally {
            server.stop();
        }
    }
}
