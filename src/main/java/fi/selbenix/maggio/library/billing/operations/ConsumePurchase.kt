/*
 * Consumes one purchase token in a background AsyncTask, then reports to the Result callback on
 * the main thread. Only a service response code of 0 counts as success.
 */
package fi.selbenix.maggio.library.billing.operations

import android.content.Context
import android.os.AsyncTask

import com.android.vending.billing.IInAppBillingService

import fi.selbenix.common.Log

object ConsumePurchase {
    interface Result {
        fun onComplete(success: Boolean)
    }

    @JvmStatic
    fun consumePurchase(billingService: IInAppBillingService, context: Context, purchaseToken: String, completion: Result) {
        object : AsyncTask<Void, Void, Int?>() {
            override fun doInBackground(vararg params: Void?): Int? {
                return try {
                    // The call uses billing API version 3. Any thrown exception is logged and
                    // turned into -1, which onPostExecute treats as a failure.
                    billingService.consumePurchase(3, context.packageName, purchaseToken)
                } catch (e: Exception) {
                    Log.error(e)
                    -1
                }
            }

            override fun onPostExecute(result: Int?) {
                val success = result != null && result == 0
                completion.onComplete(success)
            }
        }.execute(null)
    }
}
