/*
 * Applies a parsed DistAuthorizationResponse to app state and classifies it. Product access
 * information and analytics attributes are forwarded on every call. The token, display name and
 * alert are stored, and the authentication outcome checked, only when reauthorize is non-null.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.ProductAccessInformation
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.model.PublisherData
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

class DistAuthorizationResponseProcessor(
        private val sharedPreferences: SharedPreferences,
        private val publisherDataStore: PublisherDataStore?,
        private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        private val analyticsAttributesHandler: ((JSONObject) -> Unit)?
) {
    private val productAccessInformationProvider = ProductAccessInformationProvider.INSTANCE

    /**
     * With reauthorize null only the first two steps run and OK is returned; true or false also
     * stores data and picks a Result below.
     */
    fun processResponse(response: DistAuthorizationResponse, reauthorize: Boolean? = false): Result {
        response.productAccessInformation?.let {
            productAccessInformationProvider.setProductAccessInformation(it)
        }

        response.analyticsAttributes?.let {
            analyticsAttributesHandler?.invoke(it)
        }

        if (reauthorize != null) {
            // A blank or missing token leaves whatever is stored under maggio-token unchanged;
            // apply() writes asynchronously.
            if (!response.token.isNullOrBlank()) {
                sharedPreferences.edit().putString("maggio-token", response.token).apply()
            }

            response.userDisplayName?.let {
                if (it.isNotBlank()) {
                    publisherDataStore?.setPublisherData(PublisherData(it))
                }
            }

            response.alertDescription?.let {
                issuesJsonAlertConfigurationStore?.setAlertConfiguration(it)
            }
            // Order matters: an unauthenticated reauthorization is reported as bad credentials
            // before the credentials-authorized flag is checked; without reauthorization an
            // unauthenticated response is reported as DID_NOT_AUTHENTICATE.
            return when {
                // Example: reauthorize true, authenticated true and loginCredentialsAuthorized
                // false skips this branch and yields NO_AUTH_FOR_CREDENTIALS, while reauthorize
                // false with authenticated true falls through to OK.
                reauthorize && !response.authenticated -> Result.BAD_CREDENTIALS
                reauthorize && response.authenticated && !response.loginCredentialsAuthorized -> Result.NO_AUTH_FOR_CREDENTIALS
                !reauthorize && !response.authenticated -> Result.DID_NOT_AUTHENTICATE
                else -> Result.OK
            }
        }
        return Result.OK
    }

    /**
     * BAD_CREDENTIALS and NO_AUTH_FOR_CREDENTIALS arise only with reauthorize true, and
     * DID_NOT_AUTHENTICATE only with false.
     */
    enum class Result {
        OK,
        BAD_CREDENTIALS,
        NO_AUTH_FOR_CREDENTIALS,
        DID_NOT_AUTHENTICATE
    }

}
