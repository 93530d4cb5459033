/*
 * Wraps a billing service connection for one activity and turns its asynchronous callbacks into
 * calls on a single Events sink. The constructor binds the connector at once. When the service
 * connects, it requests product details for the single and bundle identifiers as "inapp" and for
 * the subscription identifiers as "subs", then tells the optional Listener the manager is ready.
 * Purchases start with purchase, and their outcome is read back by passing the activity result to
 * processActivityResult, which re-fetches all purchases when the pre-check passes. Restore,
 * consume and the Dist operations each raise their own started event, then forward the connector's
 * result to the matching Events method.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.Intent;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.PurchasePreCheckResult;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseManager {
    /**
     * Receives every outcome the manager reports. Most operations pair an Updating or Started
     * call, made synchronously, with a later success or failure call from a connector callback.
     */
    public interface Events {
        void onSingleProductsUpdating();
        void onSingleProductsFailed();
        void onSingleProductsReceived(List<InAppBillingProduct> products);

        void onSubscriptionProductsUpdating();
        void onSubscriptionProductsFailed();
        void onSubscriptionProducts(ArrayList<InAppBillingProduct> products);

        void onStartPurchase(InAppBillingProduct product);
        void onStartPurchaseFailed();
        void onPurchaseStarted();
        void onPurchaseCanceled();
        void onPurchaseFailed();
        void onPurchaseCompleted(InAppPurchaseDescriptions purchases);

        void onRestoreStarted();
        void onRestoreFailed();
        void onRestoreCompleted(InAppPurchaseDescriptions purchases);

        void onDistRestoreStarted();
        void onDistRestoreFailed();
        void onDistRestore(String receipt);

        void onConsumePurchaseStarted();
        void onConsumePurchaseCompleted(boolean success);

        void onPurchaseProcessedForDist(String receipt);
        void onPurchaseProcessingFailed();
    }

    public interface Listener {
        void onPurchaseManagerInitialized(PurchaseManager purchaseManager);
    }

    public final Activity mActivity;
    public final String mSingleProductIdentifier;
    public final String mBundleProductIdentifier;
    /**
     * Holds the array passed as permanentProductIdentifiers, which is queried as "subs" products;
     * null skips the subscription query entirely.
     */
    public final String[] mSubscriptionProductIdentifiers;
    /**
     * Created and bound in the constructor, and every operation goes through it; dispose unbinds
     * it.
     */
    public final BillingServiceConnector mBillingServiceConnector;
    public final Events mEvents;

    /**
     * Convenience constructor for callers that need no initialization callback; it passes a null
     * Listener.
     */
    public PurchaseManager(Activity activity,
                           String singleProductIdentifier, String bundleProductIdentifier, String[] permanentProductIdentifiers,
                           Events listener) {
        this(activity, singleProductIdentifier, bundleProductIdentifier, permanentProductIdentifiers, listener, null);
    }

    public PurchaseManager(Activity activity,
                           String singleProductIdentifier, String bundleProductIdentifier, String[] permanentProductIdentifiers,
                           Events events, final Listener listener) {
        super();

        mActivity = activity;
        mSingleProductIdentifier = singleProductIdentifier;
        mBundleProductIdentifier = bundleProductIdentifier;
        mSubscriptionProductIdentifiers = permanentProductIdentifiers;
        mEvents = events;

        // Product queries wait for the service connection, so their events arrive only after this
        // callback and never during construction.
        mBillingServiceConnector = new BillingServiceConnector(new BillingServiceConnector.ServiceConnectionListener() {
            @Override
            public void onServiceConnected() {
                updateSingleProducts();
                updateSubscriptionProducts();

                // The Listener is optional and is told only after both product queries have been
                // issued, not after they finish.
                if (listener != null) {
                    listener.onPurchaseManagerInitialized(PurchaseManager.this);
                }
            }
        });
        mBillingServiceConnector.bind(mActivity);
    }

    /**
     * The completed-purchase path and the restore path both go through here, so both report the
     * same InAppPurchaseDescriptions shape.
     */
    private void fetchAllPurchases(FetchAllPurchasesResult fetchAllPurchasesResult) {
        mBillingServiceConnector.fetchAllPurchases(mActivity, fetchAllPurchasesResult);
    }

    /**
     * Builds the "inapp" query list with the single identifier first and the bundle second; a null
     * identifier is left out, so the list has zero, one or two entries.
     */
    private ArrayList<String> getSingleIdentifiers() {
        ArrayList<String> productIdentifiers = new ArrayList<String>();
        if (null != mSingleProductIdentifier) {
            productIdentifiers.add(mSingleProductIdentifier);
        }
        if (null != mBundleProductIdentifier) {
            productIdentifiers.add(mBundleProductIdentifier);
        }
        return productIdentifiers;
    }

    private void updateSingleProducts() {
        ArrayList<String> productIdentifiers = getSingleIdentifiers();
        // With neither identifier set, nothing is queried and no single-product event fires at
        // all.
        if (productIdentifiers.size() > 0) {
            mEvents.onSingleProductsUpdating();

            mBillingServiceConnector.updateProductDetails(
                    mActivity,
                    "inapp",
                    productIdentifiers, new ProductDetails.UpdateProductsResult() {
                        @Override
                        public void productUpdateFailed() {
                            Log.error("Couldn't get info for product.");
                            mEvents.onSingleProductsFailed();
                        }

                        @Override
                        public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                            // Marks the bundle entry. When mBundleProductIdentifier is null,
                            // equals(null) is false, so no product is marked.
                            for (InAppBillingProduct product : products) {
                                if (product.identifier.equals(mBundleProductIdentifier)) {
                                    product.setIsBundleProduct(true);
                                }
                            }
                            mEvents.onSingleProductsReceived(products);
                        }
                    });
        }
    }

    private void updateSubscriptionProducts() {
        if (null != mSubscriptionProductIdentifiers) {
            mEvents.onSubscriptionProductsUpdating();

            // Copies the array into an ArrayList because the connector takes a list of
            // identifiers.
            ArrayList<String> productIdentifiers = new ArrayList<String>(Arrays.asList(mSubscriptionProductIdentifiers));
            mBillingServiceConnector.updateProductDetails(
                    mActivity,
                    "subs",
                    productIdentifiers, new ProductDetails.UpdateProductsResult() {
                        @Override
                        public void productUpdateFailed() {
                            Log.error("Couldn't get info for subscription products.");
                            mEvents.onSubscriptionProductsFailed();
                        }

                        @Override
                        public void productsUpdated(ArrayList<InAppBillingProduct> products) {
                            mEvents.onSubscriptionProducts(products);
                        }
                    });
        }
    }

    /**
     * Unbinds using the activity given here rather than mActivity, so callers pass the activity
     * that is going away.
     */
    public void dispose(Activity activity) {
        mBillingServiceConnector.unbind(activity);
    }

    /**
     * Forwards failure and success to Events; a canceled purchase is only logged and raises no
     * event.
     */
    public void processPurchaseForDist(int requestCode, Intent data) {
        mBillingServiceConnector.processPurchaseForDist(requestCode, data, new DistProcessPurchaseResult() {
            @Override
            public void purchaseProcessingFailed() {
                mEvents.onPurchaseProcessingFailed();
            }

            @Override
            public void purchaseCanceled() {
                Log.debug("Purchase canceled.");
            }

            @Override
            public void purchaseProcessedForDist(String purchaseData) {
                mEvents.onPurchaseProcessedForDist(purchaseData);
            }
        });
    }

    /**
     * Returns false for any request code other than 5124, the code StartPurchase launches the buy
     * intent with, so the caller can route other results elsewhere. For 5124 it always returns
     * true, even though the final outcome is reported later. For example, a CANCELED pre-check
     * calls onPurchaseCanceled and returns true without fetching anything.
     */
    public boolean processActivityResult(int requestCode, Intent data) {
        if (requestCode != 5124) {
            return false;
        }

        PurchasePreCheckResult stage = ProcessPurchase.preCheckPurchaseResult(data);
        // ITEM_ALREADY_OWNED is handled like OK: either way the full purchase list is fetched and
        // sent through onPurchaseCompleted, so an owned item is reported as completed.
        if (stage != PurchasePreCheckResult.OK && stage != PurchasePreCheckResult.ITEM_ALREADY_OWNED) {
            if (stage == PurchasePreCheckResult.CANCELED) {
                mEvents.onPurchaseCanceled();
            } else {
                // Any other pre-check result, apart from OK, owned or canceled, counts as a
                // failure.
                mEvents.onPurchaseFailed();
            }
            return true;
        }


        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchFailed() {
                mEvents.onPurchaseFailed();
            }

            @Override
            public void fetchedSuccessfully(InAppPurchaseDescriptions purchases) {
                mEvents.onPurchaseCompleted(purchases);
            }
        });

        return true;
    }

    /**
     * Restores by re-reading every purchase the service reports. Unlike processActivityResult, it
     * signals onRestoreStarted before the fetch.
     */
    public void restorePurchases() {
        mEvents.onRestoreStarted();

        fetchAllPurchases(new FetchAllPurchasesResult() {
            @Override
            public void fetchFailed() {
                mEvents.onRestoreFailed();
            }

            @Override
            public void fetchedSuccessfully(InAppPurchaseDescriptions purchases) {
                mEvents.onRestoreCompleted(purchases);
            }
        });
    }

    /**
     * Passes the connector's purchase string to onDistRestore unchanged, after first signalling
     * onDistRestoreStarted.
     */
    public void restoreForDist() {
        mEvents.onDistRestoreStarted();
        mBillingServiceConnector.restorePurchasesForDist(mActivity, new RestorePurchases.RestorePurchasesResult() {
            @Override
            public void restoreFailed() {
                mEvents.onDistRestoreFailed();
            }

            @Override
            public void restoredSuccessfully(String purchaseData) {
                mEvents.onDistRestore(purchaseData);
            }
        });
    }

    /**
     * Fires onStartPurchase before contacting the service. onPurchaseStarted follows the launch of
     * the buy flow, and the outcome arrives later as an activity result for processActivityResult.
     */
    public void purchase(InAppBillingProduct product) {
        mEvents.onStartPurchase(product);

        // Type and identifier come from the product object itself, so a product from either the
        // "inapp" or the "subs" query can be bought.
        mBillingServiceConnector.startPurchase(mActivity,
                product.type,
                product.identifier,
                new StartPurchase.StartPurchaseResult() {
                    @Override
                    public void startPurchaseFailed() {
                        Log.error("");
                        mEvents.onStartPurchaseFailed();
                    }

                    @Override
                    public void purchaseStarted() {
                        Log.debug(product.identifier);
                        mEvents.onPurchaseStarted();
                    }
                });
    }

    /**
     * Passes onConsumePurchaseCompleted as the callback by method reference, so the connector's
     * boolean success flag goes straight to Events.
     */
    public void consumePurchase(String purchaseToken) {
        mEvents.onConsumePurchaseStarted();

        mBillingServiceConnector.consumePurchase(mActivity, purchaseToken, mEvents::onConsumePurchaseCompleted);
    }
}
