/*
 * Reads every owned purchase of the types "inapp" and "subs" from the billing service on a
 * background AsyncTask. Each type is fetched page by page with continuation tokens, and each JSON
 * entry is parsed into an InAppBillingPurchase with Gson. The background step returns null if
 * either type fails or throws, and onPostExecute turns that into fetchFailed. Otherwise
 * fetchedSuccessfully receives both lists together.
 */
package fi.selbenix.maggio.library.billing.operations

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.RemoteException

import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.billing.InAppBillingPurchase
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

object FetchAllPurchases {

    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    fun fetchAllPurchases(billingService: IInAppBillingService, packageName: String, fetchAllPurchasesResult: FetchAllPurchasesResult) {
        object : AsyncTask<Void, Void, InAppPurchaseDescriptions?>() {
            override fun doInBackground(vararg params: Void?): InAppPurchaseDescriptions? {
                return try {
                    val gson = Gson()
                    val inAppProducts = fetchPurchases(gson, billingService, packageName, "inapp")
                    val subscriptionsProducts = fetchPurchases(gson, billingService, packageName, "subs")
                    // Both lists are required: if either fetch got a null bundle, the whole fetch
                    // is reported as failed and no partial result is returned.
                    if (inAppProducts != null && subscriptionsProducts != null) {
                        InAppPurchaseDescriptions(singles = inAppProducts, subscriptions = subscriptionsProducts)
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    Log.error(e)
                    null
                }
            }

            override fun onPostExecute(descriptions: InAppPurchaseDescriptions?) {
                if (descriptions != null) {
                    fetchAllPurchasesResult.fetchedSuccessfully(descriptions)
                } else {
                    fetchAllPurchasesResult.fetchFailed()
                }
            }
        }.execute(null)
    }

    /**
     * Loops until a bundle carries no continuation token. A null bundle on any page throws away
     * the pages already read and returns null, and a RemoteException propagates to the caller.
     */
    @JvmStatic
    @Throws(RemoteException::class)
    fun fetchPurchases(gson: Gson, service: IInAppBillingService, packageName: String, type: String): List<InAppBillingPurchase>? {
        val products = mutableListOf<InAppBillingPurchase>()
        var continuationToken: String? = null
        while (true) {
            val purchases = service.getPurchases(3, packageName, type, continuationToken) ?: return null
            val inAppPurchaseList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
            // A page with no data list adds nothing. An entry Gson cannot parse is logged and
            // skipped, so the result can hold fewer purchases than the service listed.
            inAppPurchaseList?.forEach {
                try {
                    val product = gson.fromJson(it, InAppBillingPurchase::class.java)
                    products.add(product)
                } catch (e: Exception) {
                    Log.error(e)
                }
            }
            // Each page's token is passed into the next getPurchases call; for example, with two
            // pages the loop ends after the second bundle returns no token.
            continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN")
            if (continuationToken == null) {
                break
            }
        }
        return products
    }
}
