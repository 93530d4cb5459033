/*
 * Opens settings in alpha mode and follows three exits from it, each checked through the Intent
 * that Robolectric records as the next started activity. Tapping the version text opens
 * LegalInformationActivity, which is then built from that intent and must show license text. The
 * config's extra link button opens a view intent, and the debug info button opens a mailto send
 * intent with a body. getNextStartedActivity removes each intent it returns, so each read must
 * follow its own click.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.maggio.library.StartChainTest;

/**
 * What settings opens from the start: the legal information (licenses), the config's extra link
 * buttons, and in alpha mode the debug info e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsLinksTest {

    @Test
    public void legalInformationLinksAndDebugInfoOpen() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            // Alpha mode as a valid debug-mode token would turn it on (no such token can be made here).
            AlphaBuildSettings.INSTANCE.setIsAlphaBuild(true);
            LibraryActivity library = StartChainTest.startLibrary();
            View settings = StartSupport.openSettings(library).getView();

            settings.findViewById(R.id.app_version_text_view).performClick();
            Intent legal = shadowOf(library).getNextStartedActivity();
            assertEquals(LegalInformationActivity.class.getName(), legal.getComponent().getClassName());
            // The activity is built from the recorded intent, so it gets the same extras the app
            // passed.
            LegalInformationActivity activity = Robolectric.buildActivity(LegalInformationActivity.class, legal).setup().get();
            CharSequence licenses = ((TextView) activity.findViewById(fi.selbenix.maggio.library.standalone.R.id.legalInformationTextView)).getText();
            // An empty text would mean no license content was loaded.
            assertTrue(licenses.length() > 0);

            // The search starts at the title's parent, so only buttons inside the container that
            // holds the title are looked at.
            ViewGroup extra = (ViewGroup) ((TextView) settings.findViewById(R.id.extra_settings_title)).getParent();
            assertEquals("Asiakaspalvelu", ((TextView) settings.findViewById(R.id.extra_settings_title)).getText().toString());
            // findButton returns null when no label matches, and the click would then throw.
            Button link = findButton(extra, "Asiakaspalvelu verkossa");
            link.performClick();
            Intent opened = shadowOf(library).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The data string must equal the link's address exactly, with no parameters added.
            assertEquals("https://newsprovider.example/services/", opened.getDataString());

            View debugInfo = settings.findViewById(R.id.send_debug_info_button);
            assertTrue(debugInfo.isShown());
            // The button is clicked only after the check that it is shown, because alpha mode is
            // what makes it visible.
            debugInfo.performClick();
            Intent mail = shadowOf(library).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
            // The body text must be non-empty.
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search in child order that returns the first Button whose text has the same
     * characters, or null; contentEquals compares characters, so a styled label still matches.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
