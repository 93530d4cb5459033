/*
 * Wraps an entitlements worker response with a concrete expiry time, so callers can tell when the
 * entitlements are stale. fromResponse copies each response field and fills in a default expiry
 * when none is given, while hasExpired checks that expiry against the current clock.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.maggio.library.util.days
import java.util.Date

data class ExpiringEntitlements(
    val entitlements: AccessEntitlements,
    val expiryDate: Date,
    val jwt: String?,
    val analytics: AnalyticsEntitlements?,
    val analyticsData: Map<*, *>?,
    val alerts: List<AlertDescription>,
) {
    /**
     * This is recomputed on every read, so the same instance turns expired once wall-clock time
     * passes expiryDate. Because before is strict, an expiry equal to now still counts as valid.
     */
    val hasExpired: Boolean
        get() = expiryDate.before(Date())

    companion object {
        fun fromResponse(response: EntitlementsWorkerResponse): ExpiringEntitlements {
            // Without an expiry date from the response, the entitlements are valid for one day
            val expiryDate =
                response.expiryDate ?: Date(Date().time + days(1L))
            val entitlements = response.entitlements
            val jwt = response.jwt
            val analytics = response.analytics
            val    analyticsData = response.analyticsData
            val alerts = response.alerts
            return ExpiringEntitlements(entitlements, expiryDate, jwt, analytics, analyticsData, alerts)
        }
    }
}
