/*
 * Shows entitlement alerts as soon as a Context is available. alertsUpdated shows alerts right
 * away when context is set; otherwise it stores them in pendingAlerts. Assigning a non-null
 * context later shows whatever is pending.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.ui.AlertPresenter
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider

import kotlin.properties.Delegates

class EntitlementsAlertsCoordinator : EntitlementsWorkerEntitlementsProvider.EntitlementsAlertsListener {
    /**
     * The observer runs on every assignment and ignores null, so setting a context again shows the
     * pending alerts again.
     */
    var context: Context? by Delegates.observable(null) { _, _, newValue ->
        if (newValue != null) {
            pendingAlerts?.let {
                AlertPresenter.presentAlerts(newValue, it)
            }
        }
    }

    var pendingAlerts: List<AlertDescription>? = null

    override fun alertsUpdated(alerts: List<AlertDescription>) {
        context?.let {
            AlertPresenter.presentAlerts(it, alerts)
        } ?: run {
            // Each update without a context overwrites the last, so only the newest list waits.
            pendingAlerts = alerts
        }
    }
}
