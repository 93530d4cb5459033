/*
 * Follows the web login path. The sign-in screen's bottom button starts a WebViewActivity for a
 * result, and that activity loads the login page. Instead of running the page, the test posts the
 * form itself through `submitWebLogin`. It then hands the redirect's Location to the web view
 * client, which finishes the web activity. That result goes back to the login activity, which
 * stores a token-based authorization and the user's name and requests the user's entitlements.
 */
package fi.selbenix.maggio.library.login.ui;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.testing.MainLooper;

/** From the start: the web login page, whose form sends the user to the app's login URL with a token. */
@RunWith(RobolectricTestRunner.class)
public class StartWebLoginTest {

    @Test
    public void webLoginPageCallsBackWithToken() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LoginActivity login = SignInSteps.openSignIn(StartChainTest.startLibrary());
            click(login.mBottomButtonView, "Kirjaudu verkossa");
            ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
            // A copy of the started intent builds the web activity, while the original intent is
            // the one `receiveResult` is given later.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(started.intent)).setup().get();
            WebView webView = web.findViewById(R.id.login_web_view);
            assertEquals("https://appdata.example/account/login/", shadowOf(webView).getLastLoadedUrl());

            // The page's form, sent as the web view sends it: a wrong password shows the form again,
            // the right one sends the user on to the app's login URL.
            assertEquals(401, SignInSteps.submitWebLogin("username=tilaaja&password=v%C3%A4%C3%A4r%C3%A4").getResponseCode());
            // The redirect is not followed; only its Location header is read and used as the
            // callback URL.
            String callback = SignInSteps.submitWebLogin("username=tilaaja&password=salasana1").getHeaderField("Location");
            assertTrue(callback, callback.startsWith(web.getString(R.string.m_login_url_scheme) + "?token="));
            // A true return means the client handled the callback itself instead of loading it,
            // and handling it finishes the web activity, as the next assertion checks.
            assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, callback));
            assertTrue(web.isFinishing());

            shadowOf(login).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
            MainLooper.runUntil(login::isFinishing, 20_000);
            UserProfile profile = UserProfile.newInstance(login);
            // Cutting off the 13-character prefix leaves the token that the server maps back to
            // its user.
            String token = profile.getAuthorization().substring("MaggioBearer ".length());
            assertEquals("tilaaja", SignInResponder.userOfToken(token));
            assertEquals("Tiina Tilaaja", profile.getUserName());
            assertTrue(SignInResponder.RECEIVED.contains("GET /dist/ksml/v4/issues_authorization.json for tilaaja"));
        } finally {
            server.stop();
        }
    }
}
