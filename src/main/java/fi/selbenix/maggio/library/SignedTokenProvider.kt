/*
 * Returns the signed token of the IAP verify entitlements provider, or null when the holder is not
 * configured.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder

internal object SignedTokenProvider : () -> String? {
    override fun invoke(): String? =
        if (IapVerifyEntitlementsProviderHolder.isConfigured) {
            IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
        } else {
            null
        }?.signedToken
}
