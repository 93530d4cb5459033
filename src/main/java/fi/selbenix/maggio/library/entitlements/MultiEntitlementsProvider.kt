/*
 * Combines several access providers into one, where a single granting provider is enough. Queries
 * ask the providers in list order. At construction the aggregate registers itself as a listener on
 * each provider, and it passes their updates and errors on to its own listeners with itself as the
 * source.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

class MultiEntitlementsProvider(
        private val entitlementsProviders: List<IssueAccessInformationProvider>
) : IssueAccessInformationProvider, IssueAccessInformationProvider.Listener {

    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()

    init {
        entitlementsProviders.forEach {
            it.addAccessInformationUpdatesListener(this)
        }
    }

    override fun accessToEverything(): IssueAccess {
        // Any provider answering HAS_ACCESS wins, and an UNKNOWN answer counts as NO_ACCESS here.
        return if (entitlementsProviders.firstOrNull { it.accessToEverything() == IssueAccess.HAS_ACCESS } != null) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // Precedence is HAS_ACCESS, then UNKNOWN, then NO_ACCESS, so one NO_ACCESS and one UNKNOWN
        // answer give UNKNOWN. A provider may be asked twice, once in each pass.
        if (entitlementsProviders.firstOrNull { it.accessToIssue(catalogEntry) == IssueAccess.HAS_ACCESS } != null) {
            return IssueAccess.HAS_ACCESS
        } else if (entitlementsProviders.firstOrNull { it.accessToIssue(catalogEntry) == IssueAccess.UNKNOWN } != null) {
            return IssueAccess.UNKNOWN
        }
        return IssueAccess.NO_ACCESS
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        return if (entitlementsProviders.firstOrNull { it.accessToProduct(productTag) == IssueAccess.HAS_ACCESS } != null) {
            IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }


    /**
     * Reports the first provider, in list order, that grants access to everything, or NONE if
     * there is none.
     */
    override val identifier: EntitlementsSource get() {
        for (it in entitlementsProviders) {
            if (it.accessToEverything() == IssueAccess.HAS_ACCESS) {
                return it.identifier
            }
        }
        return EntitlementsSource.NONE
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // Duplicates are ignored, so a listener is notified once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback
        // without disturbing the loop.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, error)
        }
    }
}
