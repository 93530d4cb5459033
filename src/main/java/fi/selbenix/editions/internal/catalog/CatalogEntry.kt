/*
 * Every member is a val, so a CatalogEntry gives no way to change an edition. The nullable members
 * (description, organization tag, product identifiers, cover image, download date) can be absent
 * and must be checked before use.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.IntSize

import java.util.Date
import java.util.UUID

/**
 * Read-only view of one edition in the catalog, covering metadata, purchase identifiers and local
 * download state.
 */
interface CatalogEntry {

    val guid: String

    val uuid: UUID

    val name: String

    val description: String?

    val productName: String

    val productTag: String

    val organizationTag: String?

    val bundleProductIdentifier: String?

    val singleProductIdentifier: String?

    val publishDateString: String

    val publishDate: Date

    /**
     * Nullable, unlike publishDate, so callers must handle an entry that has none.
     */
    val downloadDate: Date?

    val coverImageUrl: String?

    val coverImageSize: IntSize?

    val purchasesDescription: String?

    val subscriptionProductIdentifiers: Array<String>?

    val containsIapProducts: Boolean

    val isAvailableFree: Boolean

    val isOnDisk: Boolean

    val isReadyToBePreparedForPresentation: Boolean

}
