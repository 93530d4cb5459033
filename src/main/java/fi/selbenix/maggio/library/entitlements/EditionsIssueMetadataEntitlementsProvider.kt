/*
 * Answers issue access without any network or listener state. Free catalog entries always get
 * access, and other entries get one fixed answer chosen at construction. Everything-wide and
 * per-product queries are always refused.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * A provider that just trusts metadata from Editions SDK.
 */
class EditionsIssueMetadataEntitlementsProvider(appIdentifier: String?) : IssueAccessInformationProvider {
    /**
     * A null app identifier means non-free entries are refused outright, while any non-null value
     * yields UNKNOWN instead.
     */
    private val issueAccess: IssueAccess = if (appIdentifier == null) IssueAccess.NO_ACCESS else IssueAccess.UNKNOWN

    override val identifier: EntitlementsSource = EntitlementsSource.NONE
    override fun accessToEverything(): IssueAccess = IssueAccess.NO_ACCESS
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        return if (catalogEntry.isAvailableFree) {
            IssueAccess.HAS_ACCESS
        } else {
            issueAccess
        }
    }
    override fun accessToProduct(productTag: String): IssueAccess = IssueAccess.NO_ACCESS
    /**
     * Access never changes after construction, so listeners are neither kept nor notified.
     */
    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {}
    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {}
}
