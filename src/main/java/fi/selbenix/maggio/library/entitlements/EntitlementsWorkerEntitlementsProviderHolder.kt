/*
 * Keeps one process-wide EntitlementsWorkerEntitlementsProvider, created by configure, which also
 * hands the user profile to UserTokenGateway and connects the provider to the analytics injector
 * and the alerts coordinator. Call configure before entitlementsWorkerEntitlementsProvider(),
 * which throws until then. isConfigured and the nullable accessor let callers check without
 * throwing. Calling configure again replaces the provider, and the listeners are attached to the
 * new instance.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EntitlementsAnalyticsDataInjector
import fi.selbenix.maggio.library.ui.EntitlementsAlertsCoordinatorHolder
import java.io.File
import java.net.URL

object EntitlementsWorkerEntitlementsProviderHolder {
    private var entitlementsWorkerEntitlementsProvider: EntitlementsWorkerEntitlementsProvider? = null

    fun configure(
        entitlementsWorkerUrl: URL,
        appdataNetworking: IAppdataNetworking,
        userProfile: UserProfile,
        preferences: SharedPreferences,
        cacheFile: File,
    ) {
        // UserTokenGateway is a shared object: it receives the profile here and is then passed to
        // the provider as it is.
        UserTokenGateway.configure(userProfile)

        entitlementsWorkerEntitlementsProvider =
            EntitlementsWorkerEntitlementsProvider(
                entitlementsWorkerUrl,
                appdataNetworking,
                UserTokenGateway,
                PreferencesBasicAuthGateway(preferences),
                cacheFile,
            )

        // Pass the current analytics data to the injector right away, and forward later
        // changes of entitlements to it through the listener.
        val entitlementsAnalyticsDataInjector = EntitlementsAnalyticsDataInjector()
        entitlementsAnalyticsDataInjector.analyticsDataUpdated(entitlementsWorkerEntitlementsProvider?.legacyAnalyticsData)
        entitlementsWorkerEntitlementsProvider?.addAnalyticsDataListener(entitlementsAnalyticsDataInjector)

        // The coordinator is read from its holder at the moment configure runs.
        entitlementsWorkerEntitlementsProvider?.addAlertsListener(EntitlementsAlertsCoordinatorHolder.entitlementsAlertsCoordinator)
    }

    /**
     * Throws a plain Exception when configure has not run yet.
     */
    fun entitlementsWorkerEntitlementsProvider(): EntitlementsWorkerEntitlementsProvider =
        entitlementsWorkerEntitlementsProvider ?: throw Exception("class not initialized")

    fun isConfigured(): Boolean = entitlementsWorkerEntitlementsProvider != null

    fun nullableEntitlementsWorkerEntitlementsProvider(): EntitlementsWorkerEntitlementsProvider? =
        entitlementsWorkerEntitlementsProvider
}
