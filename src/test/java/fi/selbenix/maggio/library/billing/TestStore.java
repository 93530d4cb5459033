/*
 * Stands in for the Play in-app billing service through its AIDL stub. install registers this
 * object with Robolectric, so a bind to the billing intent gets it. Tests add purchase JSON to
 * owned, and getPurchases filters that list by type through the developer payload. getSkuDetails
 * prices every product asked for the same, and getBuyIntent returns a PendingIntent with an action
 * that tests can look for. The asked lists record calls so tests can assert on them.
 */
package fi.selbenix.maggio.library.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** A test's own Play store: products on sale at a price, and the purchases it is given. */
public final class TestStore extends IInAppBillingService.Stub {
    /**
     * Purchase JSON strings, as built by purchase, that getPurchases reports.
     */
    public final List<String> owned = new ArrayList<>();
    /**
     * One "sku type payload" entry for each getBuyIntent call.
     */
    public final List<String> buyIntentsAsked = new ArrayList<>();
    /**
     * The type of each getSkuDetails call.
     */
    public final List<String> skuDetailsAsked = new ArrayList<>();

    /** Binds this store where the app binds Play Billing. */
    public TestStore install() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent must match the one the app binds with, both action and package, for
        // Robolectric to hand back this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "TestStore"), this);
        return this;
    }

    /** The purchase data that Play hands back for a bought product. */
    static String purchase(String productId, String developerPayload) {
        // getPurchases matches the payload against "subscriptions" or "singles", so any other
        // payload is never reported. The token is built from the product id, for example
        // token-viikko_kk.
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"fi.keskisuomalainen.areader\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1765700000000,\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"token-" + productId + "\"}";
    }

    private static Bundle ok() {
        Bundle bundle = new Bundle();
        // 0 is the billing API's OK response code.
        bundle.putInt("RESPONSE_CODE", 0);
        return bundle;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        skuDetailsAsked.add(type);
        ArrayList<String> details = new ArrayList<>();
        // Every id asked for gets an entry at the same price, 4,90 € or 4900000 micros, so any
        // product looks on sale.
        for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
            details.add("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"4,90 €\",\"price_amount_micros\":4900000,"
                    + "\"price_currency_code\":\"EUR\",\"title\":\"Viikkolehti kuukausi\",\"description\":\"Kuukausitilaus\"}");
        }
        Bundle bundle = ok();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyIntentsAsked.add(sku + " " + type + " " + developerPayload);
        Bundle bundle = ok();
        // The store.BUY action is what tests look for among started activities.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = ok();
        ArrayList<String> data = new ArrayList<>();
        for (String purchase : owned) {
            // A subs request returns purchases whose payload is subscriptions; every other type
            // returns those whose payload is singles. The signature and item lists are left empty.
            if (purchase.contains("\"developerPayload\":\"" + ("subs".equals(type) ? "subscriptions" : "singles") + "\"")) {
                data.add(purchase);
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always reports OK, and owned keeps the purchase.
        return 0;
    }
}
