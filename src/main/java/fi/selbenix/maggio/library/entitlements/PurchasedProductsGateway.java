/*
 * Provides a getter and a setter over one InAppPurchaseDescriptions value; storing it is left to
 * the implementation.
 */
package fi.selbenix.maggio.library.entitlements;

/**
 * Reads and stores the in-app purchases found on the device; null when none are stored.
 */
public interface PurchasedProductsGateway {
    InAppPurchaseDescriptions getPurchasedProducts();

    void setPurchasedProducts(InAppPurchaseDescriptions inAppPurchaseDescriptions);
}
