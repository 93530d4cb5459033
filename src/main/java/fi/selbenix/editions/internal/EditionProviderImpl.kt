/*
 * Lists edition ids from the catalog: all of them, those with a product tag, or those matching
 * both a product tag and an organization tag. Each result is passed to the callback synchronously,
 * before the method returns.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

internal class EditionProviderImpl(private val issueCatalog: IssueCatalog) : EditionProvider {
  override fun allEditions(callback: (editions: Array<UUID>) -> Unit) {
    callback(issueCatalog.allIssueUuids())
  }

  override fun editionsForProduct(productTag: String, callback: (editions: Array<UUID>) -> Unit) {
    // Tags are compared by exact equality. No match gives an empty array, not null.
    callback(issueCatalog.filteredIssues { it.productTag == productTag }.map { it.uuid }.toTypedArray())
  }

  override fun editionsForProductInOrganization(productTag: String, organizationTag: String, callback: (editions: Array<UUID>) -> Unit) {
    callback(issueCatalog.filteredIssues { it.productTag == productTag && it.organizationTag == organizationTag }.map { it.uuid }.toTypedArray())
  }
}
