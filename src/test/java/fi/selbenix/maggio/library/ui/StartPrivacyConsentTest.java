/*
 * Starts the library against a content server whose config has been edited so the consent prompt
 * is not skipped at launch, then answers that prompt twice through the page's JavaScript bridge.
 * The first answer grants two keys, which are checked on the shared consent object. The second
 * answer is reached through the settings' change button, grants nothing and must clear both keys.
 * The choose helper handles the whole wait, answer and close sequence, so the test body only
 * states which keys each answer carries.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.ads.WebViewJavascriptInterface;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder;
import fi.selbenix.testing.MainLooper;

/**
 * Privacy consent from the start: where the config's privacy_policy asks for a choice at launch,
 * the built-in prompt (the asset pack's page) appears; the page's choice is kept and read by the
 * consent that analytics reads, and the settings' change button shows the prompt again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPrivacyConsentTest {

    @Test
    public void promptAtLaunchKeepsTheChoiceAndSettingsChangeIt() throws Exception {
        // The served data, with a config that asks for the choice at launch.
        Path data = StartSupport.copyOfData();
        Path config = data.resolve("appdata.example/dist/appconfig/fi.keskisuomalainen.areader.json");
        // A plain text replace of the exact JSON fragment flips the one flag; if the file spells
        // the fragment differently, nothing matches and the config is written back unchanged.
        Files.writeString(config, Files.readString(config).replace("\"skip_consent_modal_on_launch\": true", "\"skip_consent_modal_on_launch\": false"));
        // Serves the edited copy rather than the default data, so the launch reads the modified
        // config; it is started before startLibrary and stopped in the finally block.
        ContentServer server = StartSupport.serve(data);
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // The later assertions keep reading this one reference, so they expect each answer
            // from the prompt to update it in place.
            PrivacyPolicyConsentInterface consent = PrivacyPolicyConsentHolder.INSTANCE.getPrivacyPolicyConsent();
            assertFalse(consent.hasPrivacyConsentForKey("analytics"));

            choose(library, "['richie', 'analytics']");
            assertTrue(consent.hasPrivacyConsentForKey("analytics"));
            // The string joins the granted keys with commas in the order the page sent them:
            // ['richie', 'analytics'] gives richie,analytics.
            assertEquals("richie,analytics", consent.getAnalyticsPrivacyPolicyConsentString());
            // Kept for the next start: the stored choice needs no prompt.
            assertFalse(((fi.selbenix.maggio.library.model.PrivacyPolicyConsent) consent).getNeedsConsentChoice());

            // The change button must bring the same tagged prompt fragment back, because choose
            // finds it again by PrivacyPolicyFragment.TAG.
            StartSupport.openSettings(library).getView().findViewById(R.id.change_privacy_policy_consent_button).performClick();
            choose(library, "[]");
            assertFalse(consent.hasPrivacyConsentForKey("analytics"));
            assertFalse(consent.hasPrivacyConsentForKey("richie"));
            // With no keys granted the string is empty, not null.
            assertEquals("", consent.getAnalyticsPrivacyPolicyConsentString());
        } finally {
            server.stop();
        }
    }

    /** Waits for the prompt, then makes the choice as its page does through the app's JavaScript bridge. */
    private static void choose(LibraryActivity library, String keys) {
        // A one-element array lets the polling lambda pass the found fragment out, since a lambda
        // can capture only effectively final locals.
        Fragment[] prompt = new Fragment[1];
        // The fragment can be found before its view exists, so the wait also requires the root
        // view to be the WebView.
        MainLooper.runUntil(() -> (prompt[0] = library.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG)) != null
                && prompt[0].getView() instanceof WebView, 20_000);
        WebView page = (WebView) prompt[0].getView();
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("privacy-policy.html"));
        // Robolectric's WebView shadow records each interface added by name, so the test can call
        // the same object the page's script would call.
        WebViewJavascriptInterface bridge = (WebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("RichieAndroidJSI");
        assertNotNull(bridge);
        // The keys are written with single quotes for readability and turned into JSON double
        // quotes, so ['richie', 'analytics'] becomes ["richie", "analytics"] under
        // payload.consent.keys; both IAB strings are sent empty.
        bridge.postMessageOnUiThread("richie.setConsent",
                "{\"payload\": {\"consent\": {\"iabTcString\": \"\", \"iabUsString\": \"\", \"keys\": " + keys.replace('\'', '"') + "}}}", "");
        // The close message follows the choice, as the page sends them, and the wait below expects
        // it to remove the prompt fragment.
        bridge.postMessageOnUiThread("richie.close", "{\"payload\": {}}", "");
        MainLooper.runUntil(() -> library.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG) == null, 10_000);
        assertNull(library.getSupportFragmentManager().findFragmentByTag(PrivacyPolicyFragment.TAG));
    }
}
