/*
 * Answers product questions by scanning the catalog's full issue list on every call. Nothing is
 * cached, so results always reflect the catalog's current contents.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

internal class EditionProductsProviderImpl(
        private val issueCatalog: IssueCatalog) : EditionProductsProvider {
    override fun displayNameForProduct(productTag: String): String {
        // Takes the name from the first issue with that tag. An unknown tag gives an empty string,
        // not null.
        return issueCatalog.allIssues().firstOrNull { it.productTag == productTag }?.productName ?: ""
    }

    override fun productTagForEdition(editionId: UUID): String? {
        return issueCatalog.allIssues().firstOrNull { it.uuid == editionId }?.productTag
    }

    override fun productTags(callback: (productTags: Array<String>) -> Unit) {
        // mutableSetOf is insertion-ordered, so tags come out in order of first appearance. For
        // example, issues tagged A, B, A give [A, B].
        val tagSet = mutableSetOf<String>() // Return distinct values
        for (issue in issueCatalog.allIssues()) {
            tagSet += issue.productTag
        }

        callback(tagSet.toTypedArray())
    }
}
