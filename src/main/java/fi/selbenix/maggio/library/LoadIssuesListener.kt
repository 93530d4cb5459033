/*
 * Resolves a Kovenant deferred on the first catalog update, then unregisters itself.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.catalog.IssueCatalog
import nl.komponents.kovenant.Deferred

internal class LoadIssuesListener(
    private val catalog: IssueCatalog,
    private val deferredLoadIssues: Deferred<Unit, Exception>,
) : IssueCatalog.Listener {

    override fun onCatalogUpdated() {
        deferredLoadIssues.resolve(Unit)
        // Detaching stops later updates from resolving the deferred again.
        catalog.removeListener(this)
    }

    override fun onIssuesInformationUpdated() {
        // Ignore.
    }
}
