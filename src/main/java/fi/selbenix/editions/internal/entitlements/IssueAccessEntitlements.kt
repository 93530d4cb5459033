/*
 * Decides whether issues are accessible by checking, in order, a blanket flag, per-product
 * entitlements keyed by product tag, and an explicit list of issue guids. Instances are built
 * through the companion factories, which turn null inputs into empty collections.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Represents permissions for issues with access entitlement.
 */
class IssueAccessEntitlements(val accessToEverything: Boolean = false,
                              private val guids: List<String> = emptyList(),
                              private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()) {
    fun hasAccessToAllOfProduct(productTag: String): Boolean {
        if (accessToEverything) {
            return true
        }
        // A product tag with no entitlement entry gives false.
        return products[productTag]?.hasAccessToAllIssues ?: false
    }

    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        if (accessToEverything) {
            return true
        }
        val product = products[catalogEntry.productTag]
        if (product != null) {
            // A product whose ranges miss the date does not deny access; the check falls through
            // to the guid list.
            if (product.rangesCoverDate(catalogEntry.publishDate)) {
                return true
            }
        }
        return guids.contains(catalogEntry.guid)
    }

    companion object {
        fun accessToEverything(): IssueAccessEntitlements {
            return IssueAccessEntitlements(accessToEverything = true)
        }

        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?)
                : IssueAccessEntitlements {

            val guidList = guids ?: emptyList()
            // If two entitlements share a product tag, toMap keeps the last one.
            val productMap = products?.map { it.productTag to it }?.toMap() ?: emptyMap()
            return IssueAccessEntitlements(guids = guidList, products = productMap)
        }
    }
}
