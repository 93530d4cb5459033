/*
 * Answers IssueAccess for everything, for one catalog entry or for one product tag, and names its
 * source through identifier. Listeners added here are told of each access update and of each
 * failed update. Each call receives the provider itself, which lets one listener tell several
 * providers apart.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * A source of the user's access to issues and products. Answers UNKNOWN until it has access
 * information, and tells its listeners when that information is updated or its update fails.
 */
interface IssueAccessInformationProvider {

    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider)

        fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception)
    }

    val identifier: EntitlementsSource

    fun accessToEverything(): IssueAccess

    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess

    fun accessToProduct(productTag: String): IssueAccess

    fun addAccessInformationUpdatesListener(listener: Listener)

    fun removeAccessInformationUpdatesListener(listener: Listener)
}
