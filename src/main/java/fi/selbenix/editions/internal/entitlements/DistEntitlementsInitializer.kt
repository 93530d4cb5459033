/*
 * Wires up entitlement handling and registers the results in two holders. When automatic
 * entitlements are included, it builds a DistEntitlementsProvider with its response processor and
 * storage file, stores it in DistEntitlementsProviderHolder and may start a refresh. That same
 * object then serves as the authorization blob source for the DistDownloadInfoProvider. The
 * DistDownloadInfoProvider is built last and stored in DistDownloadInfoProviderHolder.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONObject

internal object DistEntitlementsInitializer {

    fun configure(
        store: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        authorizationValueProvider: () -> String?,
        maggioToken: () -> String?,
        onEntitlementsUpdated: (() -> Unit)?,
        onEntitlementsUpdateFailed: ((reason: String) -> Unit)?,
        notificationTypeProvider: (() -> NotificationType?)?,
        onAuthorizationResponseReceived: ((authorizationResponse: JSONObject) -> Unit)?,
        iapToken: (() -> String?)?,
        appdataNetworking: IAppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        customDownloadInfoUrl: URL?,
        includeAutomaticEntitlements: Boolean
    ) {
        val distEntitlementsProvider =
            if (includeAutomaticEntitlements) {
                // Automatic entitlements are optional. Without them no blob provider exists, and
                // non-free downloads without a JWT fail at once as UNKNOWN.
                val authorizationUrl = DistUrlProvider.authorizationUrl
                val distAuthorizationResponseProcessor =
                    DistAuthorizationResponseProcessor(
                        sharedPreferences,
                        store,
                        issuesJsonAlertConfigurationStore,
                        onAuthorizationResponseReceived,
                    )
                // The File passed as dataDirectory is issues_authorization.json inside the app's
                // private files directory.
                val dataDirectory = File(context.filesDir, "issues_authorization.json")
                val distEntitlementsProvider =
                    DistEntitlementsProvider(
                        authorizationValueProvider, maggioToken, onEntitlementsUpdated,
                        onEntitlementsUpdateFailed, authorizationUrl, appdataNetworking,
                        jwtProvider,
                        distAuthorizationResponseProcessor, dataDirectory, mainThreadExecutor, backgroundExecutor,
                    )

                DistEntitlementsProviderHolder.INSTANCE.setDistEntitlementsProvider(distEntitlementsProvider)

                // A null notificationTypeProvider, or one returning anything other than ALERT,
                // triggers an immediate refresh; only ALERT skips it.
                if (notificationTypeProvider?.invoke() != NotificationType.ALERT) {
                    distEntitlementsProvider.refreshEntitlements()
                }
                distEntitlementsProvider
            } else {
                null
            }
        // A custom URL replaces the default endpoint and also switches the URL type to EDITIONS;
        // for example, a null customDownloadInfoUrl gives DistUrlProvider.downloadInfoUrl with
        // type DIST.
        val downloadInfoUrl = customDownloadInfoUrl ?: DistUrlProvider.downloadInfoUrl
        val urlType = if (customDownloadInfoUrl == null) EditionsDownloadInfoUrlType.DIST else EditionsDownloadInfoUrlType.EDITIONS
        // The variants are computed from the context in priority order and passed through to
        // DistDownloadInfoNetworkGateway.
        val variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context)

        // This provider and the entitlements provider share the same JwtProvider and networking
        // instance.
        val downloadInfoProvider = DistDownloadInfoProvider(
            url = downloadInfoUrl,
            urlType = urlType,
            appdataNetworking = appdataNetworking,
            jwtProvider = jwtProvider,
            authorizationBlobProvider = distEntitlementsProvider,
            iapTokenProvider = iapToken,
            variants = variants
        )


        DistDownloadInfoProviderHolder.INSTANCE.setDownloadInfoProvider(downloadInfoProvider)
    }

}
