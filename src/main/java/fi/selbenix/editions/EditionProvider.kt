/*
 * Returns edition ids through callbacks rather than return values: all of them, those of one
 * product tag, or those of one product tag within an organization tag.
 */
package fi.selbenix.editions

import java.util.UUID

/** Lists the ids of the editions in the feed. */
interface EditionProvider {
    fun allEditions(callback: (editions: Array<UUID>) -> Unit)

    fun editionsForProduct(productTag: String, callback: (editions: Array<UUID>) -> Unit)

    fun editionsForProductInOrganization(productTag: String, organizationTag: String, callback: (editions: Array<UUID>) -> Unit)
}
