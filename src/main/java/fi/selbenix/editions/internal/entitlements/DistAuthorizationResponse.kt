package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.ProductAccessInformation
import org.json.JSONObject

/**
 * Response data for dist authorization request
 * @property authorization          authorization data
 * @property loginCredentialsAuthorized Indicates if the username+password that was used to get the token was valid
 * @property authenticated          Indicates whether user is authenticated
 * @property userDisplayName        Name of the user
 * @property alertDescription       Alert data to display on a dialog
 */
data class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val token: String?,
    val maggioBearerToken: String?,
    val loginCredentialsAuthorized: Boolean,
    val authenticated: Boolean,
    val productAccessInformation: ProductAccessInformation?,
    val userDisplayName: String?,
    val analyticsAttributes: JSONObject?,
    val alertDescription: AlertConfiguration?
)
