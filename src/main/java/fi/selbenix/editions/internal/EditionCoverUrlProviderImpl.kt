/*
 * Gives a scaled cover image URL for a catalog edition, sized to fit a requested bounding box.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.EditionCoverUrlProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.net.URL
import java.util.UUID

class EditionCoverUrlProviderImpl(private val issueCatalog: IssueCatalog) : EditionCoverUrlProvider {

    /**
     * Returns null for an unknown edition or one without a cover URL. Otherwise
     * ScaledImageUrlProvider rewrites the cover URL in FIT mode for the box.
     */
    override fun coverUrlForEdition(editionId: UUID, boundingBoxSize: IntSize): URL? {
        val coverUrl = issueCatalog.issue(editionId)?.coverImageUrl
        return coverUrl?.let {
            URL(ScaledImageUrlProvider.scaledImageUrl(it, boundingBoxSize, 1, ScaledImageUrlProvider.ScaledImageMode.FIT))
        }
    }
}
