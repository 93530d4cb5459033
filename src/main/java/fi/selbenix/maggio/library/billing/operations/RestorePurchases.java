/*
 * Collects all owned "inapp" and "subs" purchases from the billing service in the background and
 * reports them as one JSON string. getPurchases follows continuation tokens until the service
 * stops returning one, gathering each page's entries into a JSONArray. restorePurchasesForDist
 * runs it for both types and wraps the arrays under "singles" and "subscriptions". The callback
 * sees three cases: a JSON string, an empty string when nothing is owned, or a failure.
 */
package fi.selbenix.maggio.library.billing.operations;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestorePurchases {
    public interface RestorePurchasesResult {
        void restoreFailed();
        void restoredSuccessfully(String purchaseData);
    }

    public static void restorePurchasesForDist(final IInAppBillingService inAppBillingService, final String packageName, final RestorePurchasesResult result) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Inside doInBackground this local shadows the result callback parameter. It stays
                // null when either query returns null or anything throws, and onPostExecute
                // reports that as restoreFailed.
                String result = null;
                try {
                    JSONArray singles = getPurchases(inAppBillingService, packageName, "inapp");
                    JSONArray subscriptions = getPurchases(inAppBillingService, packageName, "subs");

                    if (singles != null && subscriptions != null) {
                        if (singles.length() > 0 || subscriptions.length() > 0) {
                            JSONObject purchaseObject = new JSONObject();
                            purchaseObject.put("singles", singles);
                            purchaseObject.put("subscriptions", subscriptions);

                            result = purchaseObject.toString();
                        } else {
                            // An empty string, not null, means success with no purchases, so
                            // callers check for it before parsing it as JSON.
                            result = "";
                        }
                    }
                } catch (Exception e) {
                    Log.error(e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(String purchaseData) {
                if (null != purchaseData) {
                    result.restoredSuccessfully(purchaseData);
                } else {
                    result.restoreFailed();
                }
            }
        }.execute();
    }

    /**
     * Returns null if any page's bundle is null, discarding pages already gathered; a
     * RemoteException propagates to the caller.
     */
    public static JSONArray getPurchases(IInAppBillingService inAppBillingService, String packageName, String type) throws RemoteException {
        JSONArray purchases = new JSONArray();
        String continuationToken = null;
        do {
            Bundle response = inAppBillingService.getPurchases(3, packageName, type, continuationToken);
            if (response == null) {
                return null;
            }

            ArrayList<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (purchaseDataList != null) {
                for (String purchaseData : purchaseDataList) {
                    // A malformed entry is logged and skipped, so the rest of the page is still
                    // kept.
                    try {
                        JSONObject purchase = new JSONObject(purchaseData);
                        purchases.put(purchase);
                    } catch (JSONException e) {
                        // invalid json
                        Log.error(e);
                    }
                }
            }
            // A missing token ends the loop; a returned token is passed to the next getPurchases
            // call to fetch the following page.
            continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuationToken != null);

        return purchases;
    }
}
