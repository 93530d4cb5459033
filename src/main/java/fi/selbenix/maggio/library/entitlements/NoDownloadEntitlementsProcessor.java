/*
 * Handles a catalog entry the user may not download. It looks up the currently held paywall
 * presenter and, when one exists, asks it to decide whether to show the paywall.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;

public final class NoDownloadEntitlementsProcessor {
    public final void processIssueWithNoAccessToDownload(CatalogEntry entry) {
        PaywallViewPresenter paywallViewPresenter = PaywallViewPresenterHolder.INSTANCE.getPaywallViewPresenter();

        // Does nothing if no presenter is currently held.
        if (paywallViewPresenter != null) {
            paywallViewPresenter.showPaywallViewIfNeeded(entry);
        }
    }
}
