/*
 * Publishes the reader's access level as an external attribute in library analytics, and for full
 * access also the entitlement source. The constructor publishes the current values at once. It
 * then registers a listener so that each successful entitlements update recomputes and republishes
 * them. A failed update leaves the last published values in place.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.news.analytics.NewsEventAllAccessEntitlementSource

/**
 * Calculates the [NewsEventAccessLevel] and [NewsEventAllAccessEntitlementSource]
 * so they can be included in published events and tracked in library analytics.
 *
 * @param entitlementsProvider an instance of a provider that can determine entitlements from their source
 * @param paywall an instance of a [NewsPaywall]
 */
class AccessLevelAnalytics(val entitlementsProvider: IssueAccessInformationProvider,
                           val paywall: NewsPaywall?) {

    /**
     * Publishing before listening means the attributes are set even if the provider never reports
     * an update.
     */
    init {
        updateAccessLevelAnalytics()
        listenToEntitlementsChanges()
    }

    /**
     * Maps the provider's identifier one-to-one onto the analytics enum; this is only consulted
     * once full access is established.
     */
    private fun accessEntitlementSource(): NewsEventAllAccessEntitlementSource {
        return when (entitlementsProvider.identifier) {
            EntitlementsSource.NONE -> NewsEventAllAccessEntitlementSource.NONE
            EntitlementsSource.IAP -> NewsEventAllAccessEntitlementSource.IAP
            EntitlementsSource.LOGIN -> NewsEventAllAccessEntitlementSource.LOGIN
        }
    }

    private fun listenToEntitlementsChanges() {
        entitlementsProvider.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                updateAccessLevelAnalytics()
            }

            override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, exception: Exception) {
                // Do nothing on error.
            }
        })
    }

    /**
     * The source attribute is removed whenever access is below full, so a source published during
     * an earlier full-access state does not linger.
     */
    private fun updateAccessLevelAnalytics() {
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf("AccessLevel" to accessLevel.analyticsValue))

        if (accessLevel != NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
            LibraryAnalytics.removeExternalAttribute("AllAccessEntitlementSource")
        } else {
            val allAccessEntitlementSource = allAccessEventSource()
            LibraryAnalytics.addExternalAttributes(mapOf("AllAccessEntitlementSource" to allAccessEntitlementSource.analyticsValue))
        }
    }

    fun accessLevel(): NewsEventAccessLevel {
        return when {
            // A null paywall falls through both branches to NO_ACCESS, while a paywall answering
            // anything other than HAS_ACCESS gives METERED_ACCESS.
            paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS -> NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
            paywall != null -> NewsEventAccessLevel.METERED_ACCESS
            else -> NewsEventAccessLevel.NO_ACCESS
        }
    }

    /**
     * Calls accessLevel() again instead of taking it as an argument, so the result is NONE
     * whenever access is not full, whatever the provider's identifier is.
     */
    fun allAccessEventSource() = if (accessLevel() != NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
        NewsEventAllAccessEntitlementSource.NONE
    } else {
        accessEntitlementSource()
    }
}
