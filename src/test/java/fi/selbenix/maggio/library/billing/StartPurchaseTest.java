/*
 * Follows an issue on sale from the library tap to an open reader. A first ProductDetailActivity
 * runs without the test store, finishes and shows a toast. Then a TestStore is bound, and a second
 * screen lists the product's price. A click asks the store for a buy intent. A cancelled result
 * keeps the screen open, while an OK result carrying the purchase data finishes it. That result is
 * fed back to the library, and the test waits for the entitlement and for the issue to open. It
 * then checks the server logs for the archive download and the receipt POST.
 */
package fi.selbenix.maggio.library.billing;

import static fi.selbenix.maggio.library.login.ui.SignInSteps.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import contentserver.ContentServer;
import contentserver.IssueResponder;
import contentserver.SignInResponder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.login.ui.SignInSteps;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/**
 * From the start: a locked issue on sale opens ProductDetailActivity. Unpaid (the billing stand-in)
 * nothing is on sale and the issue stays locked; with the test's store the product shows its price,
 * a cancelled purchase flow changes nothing, and a completed one sends the receipt and opens the issue.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPurchaseTest {
    /**
     * The issue tapped here and in the restore test.
     */
    static final UUID ON_SALE = UUID.fromString("c7e1f2a3-4b5c-4d6e-8f70-81a2b3c4d5e6");

    @Test
    public void purchaseOpensTheLockedIssue() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            Intent detail = SignInSteps.tapIssue(library, ON_SALE);
            assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
            ProductDetailActivity unpaid = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
            // await returns once its supplier gives a non-null value, so a false check is mapped
            // to null to keep waiting.
            await(() -> unpaid.isFinishing() ? true : null);
            assertEquals("Subscription information could not be loaded.", ShadowToast.getTextOfLatestToast());

            // Installed after the first screen, so that screen found no store and only the later
            // binds reach this one.
            TestStore store = new TestStore().install();
            detail = SignInSteps.tapIssue(library, ON_SALE);
            ProductDetailActivity details = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
            // The price text comes from TestStore.getSkuDetails, so finding it shows the product
            // details were fetched from the bound store.
            Button buy = await(() -> button(details.mPurchasesButtonsContainer, "4,90 €"));
            buy.performClick();
            await(() -> store.buyIntentsAsked.isEmpty() ? null : true);
            // Sku, type and developer payload, recorded as TestStore stores them.
            assertEquals("viikko_kk subs subscriptions", store.buyIntentsAsked.get(0));
            // The buy PendingIntent was started from the library, with the store.BUY action that
            // TestStore gave it.
            assertEquals("store.BUY", await(() -> shadowOf(library).getNextStartedActivity()).getAction());
            // Delivered by hand, because no store activity runs to return a result.
            details.onActivityResult(BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE, Activity.RESULT_CANCELED, null);
            assertFalse(details.isFinishing());

            String purchase = TestStore.purchase("viikko_kk", "subscriptions");
            // Added to owned before the OK result, so any later getPurchases call reports it too.
            store.owned.add(purchase);
            details.onActivityResult(BillingServiceConnector.REQUEST_INAPP_BILLING_PURCHASE, Activity.RESULT_OK,
                    new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
            assertTrue(details.isFinishing());
            // Hands the detail screen's result back to the library, as the system would when that
            // screen finishes.
            shadowOf(library).receiveResult(detail, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
            // The entitlement arrives.
            await(() -> MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider()
                    .accessToIssue(library.mIssueCatalog.issue(ON_SALE)) == IssueAccess.HAS_ACCESS ? true : null);
            // The issue opens by itself once the issue sync sees the entitlement; else a user taps it
            // again, between syncs, while it shows no download.
            long[] tapped = {SystemClock.uptimeMillis()};
            // tapped sits in an array so the lambda can update it. The first retap comes no sooner
            // than five seconds after polling begins, and each later one at least five seconds
            // after the previous.
            await(() -> {
                Intent reader = SignInSteps.reader(library);
                if (reader == null && !library.mIsInSyncHint && !IssueDownloader.INSTANCE.isIssueDownloading(ON_SALE)
                        && SystemClock.uptimeMillis() - tapped[0] > 5_000) {
                    tapped[0] = SystemClock.uptimeMillis();
                    library.onIssueSelected(library.mIssueCatalog.issue(ON_SALE), null, 0);
                }
                return reader;
            });
            // The request log shows the issue's archive.tar was fetched from the server.
            assertTrue(IssueResponder.requests.toString(), IssueResponder.requests.stream()
                    .anyMatch(r -> r.startsWith("/dist/ksml/issues/" + ON_SALE + "/archive.tar ")));
            // The message lists everything received if the receipt POST for viikko is missing.
            assertTrue(SignInResponder.RECEIVED.toString(), SignInResponder.RECEIVED.contains(
                    "POST /dist/ksml/v4/issues_authorization.json with a receipt for [viikko]"));
        } finally {
            server.stop();
        }
    }

    /** The shown button whose title contains text, or null. */
    static Button button(LinearLayout buttons, String text) {
        // Only Button children count, and the first match wins; matching text on another kind of
        // view is ignored.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button && ((Button) buttons.getChildAt(i)).getText().toString().contains(text)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        return null;
    }
}
