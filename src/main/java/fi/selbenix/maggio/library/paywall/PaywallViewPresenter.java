/*
 * Callback that decides, for a catalog entry, whether to show a paywall view.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface PaywallViewPresenter {
    void showPaywallViewIfNeeded(CatalogEntry entry);
}
