/*
 * Keeps one process-wide aggregate provider. configure must run before multiEntitlementsProvider
 * is read, which otherwise throws, and each configure call replaces the previous instance.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

internal object MultiEntitlementsProviderHolder {

    private var _multiEntitlementsProvider: MultiEntitlementsProvider? = null

    fun configure(providers: List<IssueAccessInformationProvider>) {
        _multiEntitlementsProvider = MultiEntitlementsProvider(providers)
    }

    val multiEntitlementsProvider: MultiEntitlementsProvider
        get() {
            return _multiEntitlementsProvider ?: throw Exception("class not configured")
        }

    val isConfigured: Boolean
        get() = _multiEntitlementsProvider != null
}
