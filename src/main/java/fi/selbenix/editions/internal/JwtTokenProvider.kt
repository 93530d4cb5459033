/*
 * Bridges the edition download flow to TokenProvider: each method requests a fresh token, tagged
 * with its own reason and the EDITION_DOWNLOAD trigger, and stores whatever arrives in jwt.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider

import java.util.UUID

class JwtTokenProvider(private val tokenProvider: TokenProvider) : JwtProvider {
    /**
     * Stays null until a token callback runs; every later callback overwrites it.
     */
    override var jwt: String? = null

    override fun jwtDoesNotProvideEntitlements(editionId: UUID?) {
        tokenProvider.token(
            TokenProvider.RequestReason.NoEntitlements(editionId),
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { token -> jwt = token }
    }

    override fun jwtHasExpiredOrIsInvalid() {
        tokenProvider.token(
            TokenProvider.RequestReason.NoAccess,
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { token -> jwt = token }
    }

    override fun provideValidJwt(editionId: UUID?, completion: (String?, JwtProvider.Exception?) -> Unit) {
        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(editionId),
            TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD
        ) { token ->
            jwt = token
            // The exception argument is always null here, and a null token is passed through as
            // is.
            completion(token, null)
        }
    }
}
