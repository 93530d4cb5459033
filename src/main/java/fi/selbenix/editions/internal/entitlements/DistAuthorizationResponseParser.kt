/*
 * Turns a raw authorization JSON string into a DistAuthorizationResponse, or null if anything
 * throws. Entitlements, blob and expiry come from the nested "authorization" object and are
 * combined by DistAuthorization.from. Tokens, flags, product access and the alert come from the
 * top-level object.
 */
package fi.selbenix.editions.internal.entitlements

import com.google.gson.Gson
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

object DistAuthorizationResponseParser {
    fun parseResponse(response: String): DistAuthorizationResponse? {
        return try {
            val authorizationInfo = JSONObject(response)
            val authorization = authorizationInfo.optJSONObject("authorization")
            // Passing null as the fallback keeps a missing blob or expiry as null instead of an
            // empty string.
            val blob = authorization.optString("blob", null)
            val expires = authorization.optString("expires", null)
            val date = DateFormatProvider.parseWithoutTimeZone(expires)
            val entitlements = authorization.optJSONObject("entitlements")
            val jsonEntitlements = DistEntitlementsParser.parseEntitlements(entitlements)
            // Display name and analytics attributes come from the nested "user" object, and either
            // is null when that object is absent.
            val userDisplayName = authorization.optJSONObject("user")?.optString("display_name")
            val analyticsAttributes = authorization.optJSONObject("user")?.optJSONObject("analytics_attributes")
            val token = authorizationInfo.optString("token")
            val maggio_bearer_token = authorizationInfo.optString("maggio_bearer_token")
            // optBoolean yields false for an absent or non-boolean key, so a response without
            // these flags reads as not authorized and not authenticated.
            val loginCredentialsAuthorized = authorizationInfo.optBoolean("login_credentials_authorized")
            val authenticated = authorizationInfo.optBoolean("authenticated")
            // When a top-level product_access array exists, the whole response string, not just
            // the array, is handed to ProductAccessInformation.
            val productAccessInformation = if (authorizationInfo.optJSONArray("product_access")
                    != null
            ) ProductAccessInformation(response) else null
            val alertField = authorizationInfo.optJSONObject("alert")
            val alertConfiguration = alertField
                    ?.let { Gson().fromJson(it.toString(), AlertConfiguration::class.java) }
            val authorizationForEntitlements = DistAuthorization.from(jsonEntitlements, blob, date)
            DistAuthorizationResponse(
                    authorizationForEntitlements,
                    token,
                    maggio_bearer_token,
                    loginCredentialsAuthorized,
                    authenticated,
                    productAccessInformation,
                    userDisplayName,
                    analyticsAttributes,
                    alertConfiguration
            )
        } catch (exception: Exception) {
            // Any exception thrown along the way is logged and turned into a null result, so
            // callers never get a partial response.
            Log.error(exception)
            null
        }
    }

}
