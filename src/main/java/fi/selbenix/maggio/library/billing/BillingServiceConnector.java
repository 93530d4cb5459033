/*
 * Binds to the Play Store in-app billing service (API version 3) and passes billing operations on
 * to static helpers in the operations package. The caller calls bind first. When the system calls
 * onServiceConnected, the binder is stored in mBillingService and the listener is told, and only
 * then can the service-backed methods work. Before connection, or after a disconnect, each method
 * that needs the service only logs a warning and returns, so its result callback is not called.
 * processPurchaseForDist is the exception: it needs no service. unbind releases the connection.
 */
package fi.selbenix.maggio.library.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.operations.ConsumePurchase;
import fi.selbenix.maggio.library.billing.operations.DistProcessPurchaseResult;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchases;
import fi.selbenix.maggio.library.billing.operations.FetchAllPurchasesResult;
import fi.selbenix.maggio.library.billing.operations.ProcessPurchase;
import fi.selbenix.maggio.library.billing.operations.ProductDetails;
import fi.selbenix.maggio.library.billing.operations.RestorePurchases;
import fi.selbenix.maggio.library.billing.operations.StartPurchase;

import java.util.ArrayList;

public class BillingServiceConnector {
    public static final int API_VERSION = 3;
    public static final String DIST_KEY_SINGLES = "singles";
    public static final String DIST_KEY_SUBSCRIPTIONS = "subscriptions";
    public static final int REQUEST_INAPP_BILLING_PURCHASE = 5124;
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";
    /**
     * Null until onServiceConnected runs and set back to null on disconnect. Each method copies it
     * into a local so the null check and the call use the same reference.
     */
    public IInAppBillingService mBillingService;
    public ServiceConnection mServiceConnection;

    /**
     * Only builds the ServiceConnection callback. Nothing is bound until bind is called.
     */
    public BillingServiceConnector(final ServiceConnectionListener serviceConnectionListener) {
        this.mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                BillingServiceConnector.this.mBillingService = IInAppBillingService.Stub.asInterface(iBinder);
                serviceConnectionListener.onServiceConnected();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // The listener is not told about a disconnect. Later calls just see null and log a
                // warning.
                BillingServiceConnector.this.mBillingService = null;
            }
        };
    }

    public interface ServiceConnectionListener {
        void onServiceConnected();
    }

    /**
     * Maps a billing product type to its distribution key: "inapp" gives "singles", "subs" gives
     * "subscriptions", and any other value logs a warning and returns null. The hashCode test
     * followed by equals is the string-switch pattern. For example, "subs" hashes to 3541555, so c
     * becomes 1 and the result is "subscriptions". A null argument throws from hashCode.
     */
    public static String getDistKeyForType(String string) {
        char c;
        int hashCode = string.hashCode();
        if (hashCode != 100343516) {
            if (hashCode == 3541555 && string.equals("subs")) {
                c = 1;
            } else {
                // 65535 is (char) -1 and means "no match", which leads to the warning branch.
                c = 65535;
            }
        } else {
            if (string.equals("inapp")) {
                c = 0;
            } else {
                c = 65535;
            }
        }
        if (c != 0) {
            if (c != 1) {
                Log.warn("Unknown type: " + string);
                return null;
            }
            return "subscriptions";
        }
        return "singles";
    }

    public void bind(Context context) {
        // The bind intent names the Play Store package explicitly because bindService rejects
        // implicit service intents on current Android versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Flag 1 is Context.BIND_AUTO_CREATE, which starts the service if it is not already
        // running.
        context.bindService(intent, this.mServiceConnection, 1);
    }

    public void consumePurchase(Context context, String purchaseToken, ConsumePurchase.Result result) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            ConsumePurchase.consumePurchase(iInAppBillingService, context, purchaseToken, result);
        }
    }

    public void fetchAllPurchases(Context context, FetchAllPurchasesResult fetchAllPurchasesResult) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            FetchAllPurchases.fetchAllPurchases(iInAppBillingService, context.getPackageName(), fetchAllPurchasesResult);
        }
    }

    /**
     * Makes no service check. It only interprets the result code and intent returned by the
     * purchase flow.
     */
    public void processPurchaseForDist(int resultCode, Intent intent, DistProcessPurchaseResult distProcessPurchaseResult) {
        ProcessPurchase.processPurchaseForDist(resultCode, intent, distProcessPurchaseResult);
    }

    public void restorePurchasesForDist(Context context, RestorePurchases.RestorePurchasesResult restorePurchasesResult) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            RestorePurchases.restorePurchasesForDist(iInAppBillingService, context.getPackageName(), restorePurchasesResult);
        }
    }

    public void startPurchase(Activity activity, String productId, String productType, StartPurchase.StartPurchaseResult startPurchaseResult) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            StartPurchase.startPurchase(iInAppBillingService, activity, productId, productType, startPurchaseResult);
        }
    }

    /**
     * Android throws IllegalArgumentException if this connection was never bound or has already
     * been unbound.
     */
    public void unbind(Context context) {
        context.unbindService(this.mServiceConnection);
    }

    public void updateProductDetails(Context context, String productType, ArrayList<String> productIds, ProductDetails.UpdateProductsResult updateProductsResult) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            ProductDetails.updateProductDetails(iInAppBillingService, context, productType, productIds, updateProductsResult);
        }
    }

    /**
     * Same as updateProductDetails, but for a single product id instead of a list.
     */
    public void updateSingleProductDetails(Context context, String productType, String productId, ProductDetails.UpdateProductsResult updateProductsResult) {
        IInAppBillingService iInAppBillingService = this.mBillingService;
        if (iInAppBillingService == null) {
            Log.warn("Billing service not active.");
        } else {
            ProductDetails.updateSingleProductDetails(iInAppBillingService, context, productType, productId, updateProductsResult);
        }
    }
}
