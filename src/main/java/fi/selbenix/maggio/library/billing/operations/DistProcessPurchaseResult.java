/*
 * Gives three callbacks for three outcomes; only the success callback carries data, the purchase
 * string.
 */
package fi.selbenix.maggio.library.billing.operations;

/**
 * Outcome of ProcessPurchase.processPurchaseForDist: the purchase data in the form Maggio Dist
 * expects, a cancel, or a failure.
 */
public interface DistProcessPurchaseResult {
    void purchaseProcessedForDist(String purchaseData);
    void purchaseCanceled();
    void purchaseProcessingFailed();
}
