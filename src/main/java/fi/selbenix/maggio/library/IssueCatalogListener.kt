/*
 * Uses Kotlin default methods to adapt IssueCatalog.Listener. An implementer writes only the two
 * onIssueCatalog methods, and onCatalogUpdated is forwarded to onIssueCatalogUpdated.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.catalog.IssueCatalog

/**
 * Catalog listener that only cares about whole catalog loads. The catalog reports a finished load,
 * failed or not, through onCatalogUpdated, and issue information updates are ignored.
 */
internal interface IssueCatalogListener : IssueCatalog.Listener {
    fun onIssueCatalogUpdated()

    fun onIssueCatalogFailedWithError(error: Exception)

    override fun onCatalogUpdated() {
        onIssueCatalogUpdated()
    }

    override fun onIssuesInformationUpdated() {
    }
}
