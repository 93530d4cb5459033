/*
 * Creates the single IssueCatalog on the first configure call; issueCatalog is null before that,
 * and a second call throws instead of replacing it.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

internal object IssueCatalogHolder {

    var issueCatalog: IssueCatalog? = null
        private set

    fun configure(allIssuesLoader: AllIssuesLoader): IssueCatalog {
        if (issueCatalog != null) {
            throw IllegalStateException("class has been configured");
        }

        val issueCatalog = IssueCatalog(allIssuesLoader)
        this.issueCatalog = issueCatalog

        return issueCatalog
    }

}
