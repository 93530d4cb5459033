/*
 * Builds a JSON context object for the paywall page and pushes it into a web view by running a
 * script. updateContext assembles the free-article count, the product list, the user data, the
 * access string and the restore flag. iapProductsJson fills in prices from the optional
 * PaywallIapContext, and passContextToWebView makes the script call.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.InAppBillingProduct
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import org.json.JSONArray
import org.json.JSONObject

internal class PaywallHtmlContext {

    companion object {

        /**
         * Returns the products wrapped as an array under "subscription_products". Each entry
         * always has "identifier" and "state" and may have "price".
         */
        private fun iapProductsJson(
            products: List<SimpleIapProduct>,
            context: PaywallIapContext?
        ): JSONObject {
            val jsonObject = JSONObject()
            val jsonArray = JSONArray()

            for (product in products) {
                val productJsonObject = JSONObject()
                productJsonObject.put("identifier", product.id)
                // A price appears only when an iap context was given and it knows the identifier.
                // Otherwise the "price" key is left out rather than set to null.
                val billingProduct: InAppBillingProduct? = context?.productForIdentifier(product.id)
                val price: String? = billingProduct?.price
                if (price != null) {
                    productJsonObject.put("price", price)
                }
                val state: String = when (product.state) {
                    SimpleIapProduct.State.PURCHASED -> "purchased"
                    SimpleIapProduct.State.PURCHASING -> "purchasing"
                    SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                    // The UNKNOWN state still writes the "state" key, with an empty string as its
                    // value.
                    SimpleIapProduct.State.UNKNOWN -> ""
                }
                productJsonObject.put("state", state)
                jsonArray.put(productJsonObject)
            }

            jsonObject.put("subscription_products", jsonArray)
            return jsonObject
        }

        private fun passContextToWebView(webViewWrapper: MraidWebViewWrapper, context: JSONObject) {
            // The JSONObject's string form is placed directly into the script as the object
            // literal passed to setContext.
            val script = "richie.paywall.setContext($context);"
            webViewWrapper.evaluateJavascript(script)
        }

        private fun userJson(userProfile: UserProfile): JSONObject? {
            // Unauthenticated users yield null. JSONObject.put with a null value removes the key,
            // so "user" is then absent from the context.
            if (!userProfile.isAuthenticated) {
                return null
            }

            return JSONObject().apply {
                val username = userProfile.userName
                put("username", username)
                // Both fields carry the same user name.
                put("display_name", username)
            }
        }

        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            freeArticlesLeft: Int,
            subscriptionProducts: List<SimpleIapProduct>,
            accessInformationProvider: () -> String,
            userProfile: UserProfile,
            restoreIsActive: Boolean,
            iapContext: PaywallIapContext?
        ) {
            val context = JSONObject()
            val paywall = JSONObject()
            paywall.put("free_articles_left", freeArticlesLeft)
            context.put("paywall", paywall)
            context.put("iap_products", iapProductsJson(subscriptionProducts, iapContext))
            context.put("user", userJson(userProfile))
            // The provider is called on each update, so the access string reflects the moment of
            // the call.
            context.put("news_access", accessInformationProvider())
            context.put("client_updates_iap_price", true)
            // "restore_state" is added only while a restore is active. Otherwise the key is absent
            // rather than set to some other value.
            if (restoreIsActive) {
                context.put("restore_state", "restoring")
            }
            passContextToWebView(mraidWebViewWrapper, context)
        }
    }
}
