/*
 * Maps edition ids to product tags and tags to display names; the list of all tags arrives through
 * a callback.
 */
package fi.selbenix.editions

import java.util.UUID

/** Product information of the editions in the feed. */
interface EditionProductsProvider {
    fun displayNameForProduct(productTag: String): String

    fun productTagForEdition(editionId: UUID): String?

    fun productTags(callback: (productTags: Array<String>) -> Unit)
}
