/*
 * Treats catalog issues flagged isReadyToBePreparedForPresentation as downloaded and returns their
 * UUIDs. An empty catalog gives an empty array.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

class DownloadedEditionsProviderImpl(private val issueCatalog: IssueCatalog) : DownloadedEditionsProvider {

    override fun downloadedEditions(): Array<UUID> =
        issueCatalog.allIssues()
            .filter { it.isReadyToBePreparedForPresentation }
            .map { it.uuid }
            .toTypedArray()
}
