/*
 * Asks the billing service for a buy intent in the background and launches it from the activity on
 * the main thread, reporting through StartPurchaseResult whether the launch happened. The launch
 * uses request code 5124, which PurchaseManager.processActivityResult checks, so the purchase
 * outcome arrives later as that activity result rather than through this callback.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.billing.BillingServiceConnector;

public class StartPurchase {
    public interface StartPurchaseResult {
        void purchaseStarted();
        void startPurchaseFailed();
    }

    public static void startPurchase(final IInAppBillingService inAppBillingService, final Activity activity, final String type, final String sku, final StartPurchaseResult result) {
        // Read on the calling thread before the task starts, so the background step only uses
        // captured values.
        final String packageName = activity.getPackageName();

        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... voids) {
                try {
                    int apiVersion = 3;
                    // The last argument comes from BillingServiceConnector.getDistKeyForType for
                    // this product type; 3 is passed as the API version.
                    return inAppBillingService.getBuyIntent(apiVersion, packageName, sku, type, BillingServiceConnector.getDistKeyForType(type));
                }
                catch (RemoteException re) {
                    Log.error(re);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bundle bundle) {
                if (null != bundle) {
                    PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            // purchaseStarted means only that the buy screen was sent. A send
                            // failure, a null bundle or a missing BUY_INTENT each end in
                            // startPurchaseFailed instead.
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 5124, new Intent(), 0, 0, 0);
                            result.purchaseStarted();
                        } catch (IntentSender.SendIntentException e) {
                            Log.error(e);
                            result.startPurchaseFailed();
                        }
                    }
                    else {
                        Log.error("Pending intent not received.");
                        result.startPurchaseFailed();
                    }
                } else {
                    result.startPurchaseFailed();
                }
            }
        }.execute();
    }
}
