/*
 * Parses the verification server's JSON into an IapVerifyResponse. The top level needs a receipts
 * object and a toks string. Inside receipts, product_receipts and subscription_receipts may each
 * be missing, which gives an empty list. Parse failures propagate as exceptions for the caller to
 * handle.
 */
@file:JvmName("IapVerifyResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException

@Throws(ParseException::class, JSONException::class)
fun iapVerifyResponse(json: String, descriptions: InAppPurchaseDescriptions): IapVerifyResponse {
    val root = JSONObject(json)
    val receipts = root.getJSONObject("receipts")
    val products = parseSingles(receipts.optJSONArray("product_receipts"))
    val subscriptions = parseSubscriptions(receipts.optJSONArray("subscription_receipts"), descriptions)
    val toks = root.getString("toks")
    return IapVerifyResponse(products, subscriptions, toks)
}

@Throws(JSONException::class)
fun parseSingles(array: JSONArray?): List<SingleProduct> {
    if (array == null) {
        return emptyList()
    }
    val products = mutableListOf<SingleProduct>()
    for (i in 0 until array.length()) {
        val transaction = array.getJSONObject(i)
        // Every entry needs both a receipt and a result object, even an entry that is then
        // skipped.
        val receipt = transaction.getJSONObject("receipt")
        val result = transaction.getJSONObject("result")
        // isNull is true when error is absent or JSON null, so only entries without an error
        // become products.
        if (result.isNull("error")) {
            val productId = receipt.getString("productId")
            products.add(SingleProduct(productId))
        }
    }
    return products
}

@Throws(ParseException::class, JSONException::class)
fun parseSubscriptions(array: JSONArray?, descriptions: InAppPurchaseDescriptions): List<SubscriptionProduct> {
    if (array == null) {
        return emptyList()
    }
    val subscriptions = mutableListOf<SubscriptionProduct>()
    val gson = Gson()
    for (i in 0 until array.length()) {
        val transaction = array.getJSONObject(i)
        val productId = transaction.getString("product_id")
        // Every field read here is required. A missing key or an unparsable RFC 3339 date throws
        // and aborts the whole list.
        val latestPurchaseDate = DateFormatProvider.parseRFC3339(transaction.getString("latest_purchase_date"))
        val expirationDate = DateFormatProvider.parseRFC3339(transaction.getString("expiration_date"))
        val purchaseToken = transaction.getString("purchase_token")
        val orderId = transaction.getString("order_id")
        // Attaches the locally known description for this product, serialized as JSON, to the
        // subscription.
        val serializedReceipt = receiptForPurchase(productId, descriptions, gson)
        val purchaseDate = DateFormatProvider.parseRFC3339(transaction.getString("purchase_date"))
        SubscriptionProduct(productId, latestPurchaseDate, expirationDate, purchaseToken, orderId, serializedReceipt, purchaseDate).also {
            // Expired subscriptions are still parsed in full, so they can fail the parse, but they
            // are left out of the result.
            if (!it.hasExpired) {
                subscriptions.add(it)
            }
        }
    }
    return subscriptions
}

// Extracts the receipt json for a subscription product, or an empty string if there is none.
fun receiptForPurchase(productId: String, iapDescriptions: InAppPurchaseDescriptions, gson: Gson): String {
    // find takes the first description with this product id, and later duplicates are ignored.
    val subscription = iapDescriptions.subscriptions.find { it.productId == productId }
    subscription?.let {
        return gson.toJson(subscription)
    }
    return ""
}
