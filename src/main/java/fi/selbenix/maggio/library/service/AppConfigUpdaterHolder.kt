/*
 * Holds one process-wide AppConfigUpdater. configure builds it from the given arguments and always
 * wires in DistributionServiceProvider. configure must run before the property or
 * appConfigUpdater() is read.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AppConfigUpdate

object AppConfigUpdaterHolder {

    @Suppress("MemberVisibilityCanBePrivate")
    lateinit var appConfigUpdater: AppConfigUpdater

    fun appConfigUpdater(): AppConfigUpdater = appConfigUpdater

    @Suppress("unused")
    fun configure(
        context: Context,
        appId: String,
        userProfile: UserProfile,
        onAppSyncCompletedCallback: () -> Unit,
        syncBroadcaster: SyncBroadcaster,
        appConfigUpdate: AppConfigUpdate
    ) {
        appConfigUpdater = AppConfigUpdater(
            context, appId, DistributionServiceProvider, userProfile, onAppSyncCompletedCallback, syncBroadcaster, appConfigUpdate
        )
    }
}
