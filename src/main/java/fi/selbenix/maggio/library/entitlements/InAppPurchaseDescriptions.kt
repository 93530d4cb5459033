/*
 * Lists the app's known single and subscription purchases and converts them to and from JSON with
 * Gson. jsonRepresentation supplies the body of the verification request.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

data class InAppPurchaseDescriptions(
        val singles: List<InAppBillingPurchase>,
        val subscriptions: List<InAppBillingPurchase>
) {

    /**
     * True only when both lists are empty.
     */
    val isEmpty: Boolean
        get() = singles.isEmpty() && subscriptions.isEmpty()

    /*
    {
        "singles":[{},{}],
        "subscriptions":[{},{},...]
    }
    */
    fun jsonRepresentation(): String = Gson().toJson(this)

    companion object {

        fun fromJson(json: String): InAppPurchaseDescriptions {
            return Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
        }

    }

}
