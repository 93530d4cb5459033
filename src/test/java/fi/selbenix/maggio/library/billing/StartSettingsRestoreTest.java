/*
 * Installs a TestStore that owns the subscription before the library starts, then opens the
 * settings page. Receipt POSTs in the server's log are counted after the launch. Only a new POST
 * caused by the restore button then satisfies the wait, and after that the success toast is
 * checked.
 */
package fi.selbenix.maggio.library.billing;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.await;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.StartSupport;

/**
 * From the start: restore purchases on the settings page asks the store again and sends what it
 * owns for verification (the launch's automatic restore has sent it once already).
 */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsRestoreTest {
    /**
     * The exact line the server records for the receipt; receipts() counts the entries equal to
     * it.
     */
    private static final String RECEIPT = "POST /dist/ksml/v4/issues_authorization.json with a receipt for [viikko]";

    @Test
    public void restoreFromSettingsSendsTheOwnedSubscription() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            // The store where this user bought the subscription earlier.
            new TestStore().install().owned.add(TestStore.purchase("viikko_kk", "subscriptions"));
            LibraryActivity library = StartChainTest.startLibrary();
            View settings = StartSupport.openSettings(library).getView();
            // The snapshot already includes what the launch sent, so the wait below needs a
            // strictly larger count.
            long sent = receipts();
            settings.findViewById(R.id.restore_button).performClick();
            await(() -> receipts() > sent ? true : null);
            assertEquals("Purchases restored.", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    /**
     * Counts matches rather than testing containment, because a matching line may already be
     * present before the click.
     */
    private static long receipts() {
        return SignInResponder.RECEIVED.stream().filter(RECEIPT::equals).count();
    }
}
