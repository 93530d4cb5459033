/*
 * Covers two outcomes: success carries the fetched InAppPurchaseDescriptions, and failure carries
 * no cause or details.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

/**
 * Outcome of FetchAllPurchases.fetchAllPurchases, delivered on the main thread.
 */
public interface FetchAllPurchasesResult {
    void fetchedSuccessfully(InAppPurchaseDescriptions purchases);
    void fetchFailed();
}
