/*
 * Binds a TestStore that already owns the subscription, opens the product detail screen for the
 * issue on sale, and clicks its restore purchases button. The screen must finish by itself. Its
 * result is handed back to the library, and then the test waits for access to the issue. Last, it
 * checks that the server logged the receipt POST.
 */
package fi.selbenix.maggio.library.billing;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.SignInResponder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.login.ui.SignInSteps;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** From the start: restore purchases on the product detail screen asks the store and sends what it owns for verification. */
@RunWith(RobolectricTestRunner.class)
public class StartRestorePurchasesTest {

    @Test
    public void restoredSubscriptionUnlocksTheIssue() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // The store where this user bought the subscription earlier, seen from now on.
            new TestStore().install().owned.add(TestStore.purchase("viikko_kk", "subscriptions"));
            // Tapping the locked issue still gives the product detail screen, because no
            // entitlement for it is known yet.
            Intent detail = SignInSteps.tapIssue(library, StartPurchaseTest.ON_SALE);
            assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
            ProductDetailActivity details = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
            // The label is matched by substring. No buy flow follows, because the store already
            // owns the purchase.
            await(() -> StartPurchaseTest.button(details.mPurchasesButtonsContainer, "Restore purchases")).performClick();
            // Unlike the purchase test, no result is delivered by hand; the screen must finish on
            // its own after restoring.
            await(() -> details.isFinishing() ? true : null);
            shadowOf(library).receiveResult(detail, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            // Polls the shared entitlements provider until it grants access to the issue.
            await(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider()
                    .accessToIssue(library.mIssueCatalog.issue(StartPurchaseTest.ON_SALE)) == IssueAccess.HAS_ACCESS ? true : null);
            assertTrue(SignInResponder.RECEIVED.toString(), SignInResponder.RECEIVED.contains(
                    "POST /dist/ksml/v4/issues_authorization.json with a receipt for [viikko]"));
        } finally {
            server.stop();
        }
    }
}
