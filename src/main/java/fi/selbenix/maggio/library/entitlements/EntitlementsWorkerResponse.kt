/*
 * Holds one parsed entitlements worker reply. response wraps the top-level parser so that any
 * exception is logged and becomes null, which the network gateway reports as "could not parse
 * response".
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.util.Date

data class EntitlementsWorkerResponse(
    val entitlements: AccessEntitlements,
    val expiryDate: Date?,
    val refreshedToken: String?,
    val jwt: String,
    val analytics: AnalyticsEntitlements?,
    val analyticsData: Map<*, *>?,
    val alerts: List<AlertDescription>,
) {
    companion object {
        fun response(data: String): EntitlementsWorkerResponse? =
            try {
                entitlementsWorkerResponse(data)
            } catch (exception: Exception) {
                // Covers malformed JSON and missing required fields alike.
                Log.error(exception)
                null
            }
    }
}
