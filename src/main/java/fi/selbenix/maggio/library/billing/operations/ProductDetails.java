/*
 * Queries the billing service for product details off the main thread and delivers them, parsed
 * and reordered, through an UpdateProductsResult callback. updateProductDetails builds the
 * ITEM_ID_LIST query and calls getSkuDetails in doInBackground. onPostExecute then runs
 * ParseProductDetails and sortProducts before calling productsUpdated. A remote error, a null
 * bundle or a parse failure calls productUpdateFailed instead. updateSingleProductDetails wraps
 * one identifier in a list and takes the same path.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.InAppBillingProduct;

import java.util.ArrayList;

public class ProductDetails {

    public interface UpdateProductsResult {
        void productUpdateFailed();
        void productsUpdated(ArrayList<InAppBillingProduct> products);
    }


    /**
     * Reorders products to follow the requested identifier order, keeping the first match for each
     * identifier. Products that were not requested are dropped, and identifiers with no product
     * are skipped. Example: identifiers [a, b] with products [b, c, a] give [a, b].
     */
    public static ArrayList<InAppBillingProduct> sortProducts(ArrayList<String> productIdentifiers, ArrayList<InAppBillingProduct> products) {
        ArrayList<InAppBillingProduct> sortedProducts = new ArrayList<>();

        for (String identifier : productIdentifiers) {
            for (InAppBillingProduct product : products) {
                if (identifier.equals(product.identifier)) {
                    sortedProducts.add(product);
                    break;
                }
            }
        }

        return sortedProducts;
    }

    public static void updateProductDetails(final IInAppBillingService inAppBillingService, final Context context, final String type, final ArrayList<String> productIdentifiers, final UpdateProductsResult updateProductsResult) {
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", productIdentifiers);

        Log.debug("Updating products:");
        for (String identifier : productIdentifiers) {
            Log.debug(identifier);
        }

        // onPostExecute runs on the main thread, so callbacks may touch UI; each of its branches
        // ends in a single callback call.
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... voids) {
                try {
                    String packageName = context.getPackageName();
                    // Passed to getSkuDetails as the API version.
                    int apiVersion = 3;
                    return inAppBillingService.getSkuDetails(apiVersion, packageName, type, querySkus);
                }
                catch (RemoteException re) {
                    Log.error(re);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                if (null != bundle) {
                    ArrayList<InAppBillingProduct> products = ParseProductDetails.parseProductResult(bundle);
                    if (null != products) {
                        ArrayList<InAppBillingProduct> sortedProducts = sortProducts(productIdentifiers, products);
                        updateProductsResult.productsUpdated(sortedProducts);
                    } else {
                        updateProductsResult.productUpdateFailed();
                    }
                } else {
                    updateProductsResult.productUpdateFailed();
                }
            }
        }.execute();
    }

    public static void updateSingleProductDetails(final IInAppBillingService inAppBillingService, final Context context, final String type, String productIdentifier, final UpdateProductsResult updateProductsResult) {
        ArrayList<String> productIdentifiers = new ArrayList<String>();
        productIdentifiers.add(productIdentifier);

        updateProductDetails(inAppBillingService, context, type, productIdentifiers, updateProductsResult);
    }
}
