/*
 * Copies a catalog issue's presentation fields into an EditionDisplayInfo, or returns null for
 * unknown editions.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.editions.EditionDisplayInfo
import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

class EditionDisplayInfoProviderImpl(private val issueCatalog: IssueCatalog) : EditionDisplayInfoProvider {

    override fun displayInfoForEdition(editionId: UUID): EditionDisplayInfo? =
        issueCatalog.issue(editionId)?.let {
            // A missing cover size is reported as 0×0 rather than null. The other fields pass
            // through unchanged.
            EditionDisplayInfo(it.coverImageSize ?: IntSize(0, 0), it.name, it.description, it.publishDate, it.downloadDate, it.isAvailableFree)
    }
}
