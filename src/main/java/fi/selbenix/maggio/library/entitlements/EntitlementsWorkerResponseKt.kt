/*
 * Parses the entitlements worker JSON body into an EntitlementsWorkerResponse and accepts two
 * shapes. When a "token" field is present, the token is decoded with JWT, which supplies the
 * entitlements, expiry and token, and alerts are read from "alerts". Otherwise entitlements,
 * "jwt", "refreshed_token", "expires" and "analytics" are read from separate fields, and alerts
 * stay empty. Analytics data is read the same way for both shapes. Errors in required fields
 * propagate as exceptions to EntitlementsWorkerResponse.response, while optional sections fall
 * back to null or empty. The JvmName annotation fixes the class name Java callers see.
 */
@file:JvmName("EntitlementsWorkerResponseKt")

package fi.selbenix.maggio.library.entitlements

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

fun entitlementsWorkerResponse(responseJson: String): EntitlementsWorkerResponse {

    // Throws JSONException when the body is not a JSON object.
    val serverResponse = JSONObject(responseJson)

    if (serverResponse.has("token")) {
        // Alerts that fail to deserialize become an empty list instead of failing the whole
        // response.
        val alerts = serverResponse.optJSONArray("alerts")?.let {
            try {
                Gson().fromJson(it.toString(), Array<AlertDescription>::class.java)?.toList()
            } catch (exception: Exception) {
                null
            }
        } ?: emptyList()

        val token = serverResponse.getString("token")
        val jwt = JWT(token)
        val analyticsData = parseAnalyticsData(serverResponse)
        // In this shape refreshedToken and jwt both take jwt.jwt, and analytics is always null.
        return EntitlementsWorkerResponse(
            entitlements = AccessEntitlements.accessToProducts(jwt.entitlements?.toList() ?: emptyList()),
            expiryDate = jwt.expiryDate,
            refreshedToken = jwt.jwt,
            jwt = jwt.jwt,
            analytics = null,
            analyticsData = analyticsData,
            alerts = alerts,
        )
    }

    val entitlements = parseEntitlements(serverResponse.optJSONArray("entitlements"))
    // A missing key yields null rather than throwing.
    val refreshedToken = serverResponse.optString("refreshed_token", null)
    // A missing "jwt" throws, so the whole response fails to parse.
    val jwt = serverResponse.getString("jwt")
    val expiryDate = parseOptionalDate(serverResponse.optString("expires", null))
    val analytics = parseAnalytics(serverResponse.optJSONObject("analytics"))
    val analyticsData = parseAnalyticsData(serverResponse)

    return EntitlementsWorkerResponse(entitlements, expiryDate, refreshedToken, jwt, analytics, analyticsData, emptyList())
}

fun parseAnalytics(analytics: JSONObject?): AnalyticsEntitlements? {
    if (analytics == null) return null

    val entitlements = analytics.optJSONArray("entitlements")?.let { entitlements ->
        Array(entitlements.length()) { entitlements.getString(it) } // JSONException
    } ?: emptyArray()
    // An address that fails to parse logs a warning and becomes null. A result that is not a Map
    // also becomes null through the as? cast.
    val address = analytics.optJSONObject("address")?.let {
        try {
            Gson().fromJson(it.toString(), HashMap::class.java)
        } catch (e: java.lang.Exception) {
            Log.warn("Unable to parse address data")
            null
        } as? Map<String, Any>
    }

    // Entitlement strings are sorted, e.g. [b, a] becomes [a, b].
    return AnalyticsEntitlements(entitlements.sortedArray(), address)
}

fun parseAnalyticsData(serverResponse: JSONObject): Map<*, *>? {
    val mapper = ObjectMapper()
    // "analytics_data" takes precedence. If it is present but is not an object or fails to parse,
    // the result is null with no fallback to "user". In the user branch, getJSONObject("user")
    // sits outside the try, so a non-object "user" throws to the caller.
    return if (serverResponse.has("analytics_data")) {
        try {
            mapper.readValue(serverResponse.getJSONObject("analytics_data").toString(), HashMap::class.java)
        } catch (exception: Exception) {
            null
        }
    } else if (serverResponse.has("user")) {
        val user = serverResponse.getJSONObject("user")
        if (user.has("analytics_attributes")) {
            try {
                mapper.readValue(user.getJSONObject("analytics_attributes").toString(), HashMap::class.java)
            } catch (exception: Exception) {
                null
            }
        } else {
            null
        }
    } else {
        null
    }
}

fun parseEntitlements(entitlements: JSONArray?): AccessEntitlements {
    // A missing array means no access.
    entitlements ?: return AccessEntitlements.noAccessEntitlements()

    var hasAllAccess = false
    val productIdentifiers = ArrayList<String>()

    for (i in 0 until entitlements.length()) {
        val entitlement = entitlements.getJSONObject(i)

        // Each all_access entry overwrites the flag, so the last one wins. Any other object
        // contributes only its first key, e.g. [{"a":true},{"b":false}] grants product a only.
        if (entitlement.has("all_access")) {
            hasAllAccess = entitlement.getBoolean("all_access")
        } else {
            val keys = entitlement.keys()
            if (keys.hasNext()) {
                val productIdentifier = keys.next()
                val hasAccess = entitlement.getBoolean(productIdentifier)
                if (hasAccess) {
                    productIdentifiers.add(productIdentifier)
                }
            }
        }
    }

    // All access wins over any product list.
    return when {
        hasAllAccess ->
            AccessEntitlements.allAccessEntitlements()
        productIdentifiers.isNotEmpty() ->
            AccessEntitlements.accessToProducts(productIdentifiers)
        else ->
            AccessEntitlements.noAccessEntitlements()
    }
}

fun parseOptionalDate(optionalDate: String?) =
    if (optionalDate.isNullOrEmpty()) {
        null
    } else {
        // The literal 'Z' is not parsed as a zone, so GMT is set explicitly. Input without
        // milliseconds throws ParseException.
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        dateFormatter.timeZone = TimeZone.getTimeZone("GMT")
        dateFormatter.parse(optionalDate)
    }
