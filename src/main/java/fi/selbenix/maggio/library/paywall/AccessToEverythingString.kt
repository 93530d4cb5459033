/*
 * Exposes the shared multi-entitlements provider's access-to-everything value as a function object
 * that returns a string.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder

object AccessToEverythingString : () -> String {
    override fun invoke(): String = MultiEntitlementsProviderHolder.multiEntitlementsProvider.accessToEverything().stringValue
}
