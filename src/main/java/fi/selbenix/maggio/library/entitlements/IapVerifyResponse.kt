/*
 * Holds verified single purchases, active subscriptions and the toks string. response parses
 * server JSON, and on any exception it logs and returns null instead of throwing.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log

class IapVerifyResponse(
        val singles: List<SingleProduct>,
        val subscriptions: List<SubscriptionProduct>,
        val toks: String
) {
    companion object {
        fun response(data: String, iapDescriptions: InAppPurchaseDescriptions): IapVerifyResponse? {
            return try {
                iapVerifyResponse(data, iapDescriptions)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }
}
