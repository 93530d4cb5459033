/*
 * Presents a RemoteIssue as a CatalogEntry. Almost every property is a getter that reads the
 * wrapped issue again on each access. The three mutable constructor properties hold state that the
 * remote data doesn't carry: whether the issue is on disk, whether it is ready to be prepared for
 * presentation, and its download date. Only the publish date is computed once, at construction.
 * The purchase-related values are all null when the issue has no iapProducts.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.IntSize
import fi.selbenix.editions.internal.model.RemoteIssue
import java.util.Date
import java.util.UUID

public class MaggioIssue(
    public val remoteIssue: RemoteIssue,
    override var isOnDisk: Boolean,
    override var isReadyToBePreparedForPresentation: Boolean,
    override var downloadDate: Date?
) : CatalogEntry {

    override val guid: String
        get() = remoteIssue.guid

    override val coverImageSize: IntSize?
        get() = remoteIssue.coverImageSize

    override val purchasesDescription: String?
        get() = remoteIssue.iapProducts?.purchasesDescription

    override val singleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.singleProductIdentifier

    override val bundleProductIdentifier: String?
        get() = remoteIssue.iapProducts?.bundleProduct

    /**
     * Builds a new array on each access. It is null when iapProducts or its subscriptionProducts
     * is null, but an empty subscription list gives an empty array, not null.
     */
    override val subscriptionProductIdentifiers: Array<String>?
        get() = remoteIssue.iapProducts?.subscriptionProducts?.map { it.identifier }?.toTypedArray()

    /**
     * True as soon as any one identifier is non-null. An empty subscription array therefore still
     * counts as containing products even if the other two are null.
     */
    override val containsIapProducts: Boolean
        get() = singleProductIdentifier != null || bundleProductIdentifier != null || subscriptionProductIdentifiers != null

    override val name: String
        get() = remoteIssue.name

    override val description: String?
        get() = remoteIssue.description

    override val productTag: String
        get() = remoteIssue.productTag

    public val variant: RemoteIssue.Variant
        get() = remoteIssue.variant

    override val publishDateString: String
        get() = remoteIssue.publishedAt

    // Falls back to the current date when the publish date can't be parsed
    private val _publishDate: Date = DateFormatProvider.parseWithTimeZone(remoteIssue.publishedAt) ?: Date()

    /**
     * Returns the value cached at construction. When parsing failed, it is the construction time
     * and stays fixed, while publishDateString keeps the raw text.
     */
    override val publishDate: Date
        get() = _publishDate

    override val uuid: UUID
        get() = remoteIssue.uuid

    override val isAvailableFree: Boolean
        get() = remoteIssue.isAvailableFree

    override val productName: String
        get() = remoteIssue.productName

    override val organizationTag: String?
        get() = remoteIssue.organizationTag

    public val packageVersion: Int
        get() = remoteIssue.packageVersion

    public val metadataVersion: Int
        get() = remoteIssue.metadataVersion

    override val coverImageUrl: String?
        get() = remoteIssue.coverImageUrl

    internal companion object {
        const val GUID = "guid"
        const val COVER_IMAGE_SIZE = "cover_image_size"
        const val PURCHASES_DESCRIPTION = "purchases_description"
        const val SINGLE_PRODUCT_ID = "single_product_id"
        const val BUNDLE_PRODUCT_ID = "bundle_product"
        const val SUBSCRIPTION_PRODUCT_IDS = "subscription_product_ids"
        const val NAME = "name"
        const val DESCRIPTION = "description"
        const val PRODUCT_TAG = "product_tag"
        const val IS_AVAILABLE_FREE = "is_available_free"
        const val PRODUCT_NAME = "product_name"
        const val COVER_IMAGE_URL = "cover_image_url"
    }
}
