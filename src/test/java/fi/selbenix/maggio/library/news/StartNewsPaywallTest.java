/*
 * With StartNewsMeterTest's paywall data and a TestStore installed, opens an article that the app
 * covers with the paywall modal in m_overlay_container, then drives the modal as its page script
 * would. It posts messages through the JavaScript interface registered under BRIDGE and passes
 * callback URLs to its WebViewClient. The purchase path is checked through what TestStore
 * recorded, and the sign-in path through EntitlementsResponder.RECEIVED; await is SignInSteps'
 * one-argument version.
 */
package fi.selbenix.maggio.library.news;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import contentserver.ContentServer;
import contentserver.EntitlementsResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.billing.TestStore;
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * From the start: a subscribers' article opens under the paywall modal (the asset pack's paywall.html,
 * based on the local HTTP server); its buy button starts the store's purchase flow, and its sign-in
 * opens the asset pack's sign-in page, whose token the app takes to the entitlements worker.
 */
@RunWith(RobolectricTestRunner.class)
public class StartNewsPaywallTest {
    /**
     * The name the modal page uses to reach PaywallJavascriptInterface; it must equal the name the
     * app registers.
     */
    private static final String BRIDGE = "RichieAndroidPaywallJSI";

    @Test
    public void paywallButtonsReachThePurchaseAndTheSignIn() throws Exception {
        ContentServer server = fi.selbenix.maggio.library.ui.StartSupport.serve(StartNewsMeterTest.paywallData());
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // TestStore records the store calls the app makes, in skuDetailsAsked and
            // buyIntentsAsked.
            TestStore store = new TestStore().install();
            NewsArticleActivity reader = StartNewsMeterTest.openMeteredArticle(library, "Osingot nousevat ennätykseen");
            ViewGroup container = reader.findViewById(R.id.m_overlay_container);
            WebView modal = await(() -> container.getChildCount() > 0 ? (WebView) container.getChildAt(0) : null);
            ShadowWebView.LoadDataWithBaseURL page = await(() -> shadowOf(modal).getLastLoadDataWithBaseURL());
            assertTrue(page.data.contains("Tilaa ja lue kaikki"));
            // The modal is based on the local server, under an id followed by app-assets/, so the
            // page's relative assets resolve there.
            assertTrue(page.baseUrl, page.baseUrl.matches("http://localhost:\\d+/7a2e0b1c-3d4f-4a5b-8c6d-0e1f2a3b4c01/app-assets/"));

            // Buy, once the store has told the price: the store's purchase flow starts.
            await(() -> store.skuDetailsAsked.contains("subs") ? true : null);
            // The message is posted again on each poll until a buy intent has been asked for,
            // because the first posts may come before the purchase manager has the product
            // details.
            await(() -> { // the product details reach the article's purchase manager
                ((PaywallJavascriptInterface) shadowOf(modal).getJavascriptInterface(BRIDGE))
                        .postMessage("{\"name\": \"purchase_iap\", \"payload\": \"viikko_kk\"}");
                return store.buyIntentsAsked.isEmpty() ? null : true;
            });
            // The recorded entry holds the product id, its type and "subscriptions", separated by
            // spaces.
            assertEquals("viikko_kk subs subscriptions", store.buyIntentsAsked.get(0));
            Intent buy = await(() -> shadowOf(reader).getNextStartedActivity());
            assertEquals("store.BUY", buy.getAction());

            // Sign in: the sign-in page opens in the modal; it hands the token it got to the app.
            shadowOf(modal).getWebViewClient().shouldOverrideUrlLoading(modal, "maggio-callback:///sign-in");
            await(() -> shadowOf(modal).getLastLoadDataWithBaseURL().data.contains("did_sign_in") ? true : null);
            // Gets the token as the sign-in page's script would, then posts it as that page would.
            String token = authenticate("tilaaja", "salasana1");
            ((PaywallJavascriptInterface) shadowOf(modal).getJavascriptInterface(BRIDGE)).postMessage(
                    "{\"name\": \"did_sign_in\", \"payload\": {\"email\": \"tilaaja\", \"userID\": \"tilaaja\", \"userToken\": \"" + token + "\"}}");
            // Passes once the entitlements worker has received a request for the signed-in user.
            await(() -> EntitlementsResponder.RECEIVED.contains("GET /entitlements/v1 for tilaaja") ? true : null);
        } finally {
            server.stop();
        }
    }

    /** What the sign-in page's script asks of the sign-in service: the user's token. */
    private static String authenticate(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://appdata.example/dist/ksml/authenticate/").openConnection();
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("maggio_bearer_token");
    }
}
