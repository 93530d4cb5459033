/*
 * Drives the sign-in screen through two of its bottom-button forms against a local content server,
 * and checks each server answer by the text `alertAfter` returns for a submit. The forgot-password
 * form is sent first for an unknown address and then for a known one. The register form is sent
 * first for an existing account and then for a new one; the new one finishes the activity and
 * stores basic authorization for the new credentials. The server is stopped in the finally block,
 * so a failed assertion still shuts it down.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.alertAfter;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.click;
import static fi.selbenix.maggio.library.login.ui.SignInSteps.fill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.testing.MainLooper;

/** From the start: the forgot-password and register forms send to the config's URLs and show the answers. */
@RunWith(RobolectricTestRunner.class)
public class StartForgotPasswordRegisterTest {

    @Test
    public void forgotPasswordThenRegister() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            // `openSignIn` starts from the library that `startLibrary` brings up, so the whole
            // start chain runs before the form is reached.
            LoginActivity login = SignInSteps.openSignIn(StartChainTest.startLibrary());

            click(login.mBottomButtonView, "Forgot password?");
            fill(login, "tuntematon@newsprovider.example");
            assertEquals("No account has the e-mail address tuntematon@newsprovider.example.",
                    alertAfter(() -> click(login.mTopButtonView, "Lähetä")));
            fill(login, "tilaaja@newsprovider.example");
            assertEquals("Instructions for resetting your password were sent to your email.",
                    alertAfter(() -> click(login.mTopButtonView, "Lähetä")));

            click(login.mBottomButtonView, "Register");
            fill(login, "tilaaja@newsprovider.example", "salasana4");
            assertEquals("The account tilaaja@newsprovider.example exists already.",
                    alertAfter(() -> click(login.mTopButtonView, "Rekisteröidy")));
            fill(login, "uusi@newsprovider.example", "salasana4");
            click(login.mTopButtonView, "Rekisteröidy");
            // Registration completes asynchronously, so the main looper is run until the activity
            // finishes, with a 20000 ms limit, before the stored authorization is read.
            MainLooper.runUntil(login::isFinishing, 20_000);
            assertEquals(NetworkUtils.encodeBasicAuthorization("uusi@newsprovider.example", "salasana4"),
                    UserProfile.newInstance(login).getAuthorization());
            // `containsAll` ignores any other requests and their order; it only requires that both
            // forms reached their endpoints.
            assertTrue(SignInResponder.RECEIVED.toString(), SignInResponder.RECEIVED.containsAll(
                    java.util.List.of("POST /account/forgot_password", "POST /account/register")));
        } finally {
            server.stop();
        }
    }
}
