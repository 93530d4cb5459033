package fi.selbenix.editions.internal.entitlements

import java.util.UUID

/** Provides compactly serialized JWT that grants entitlements */
interface JwtProvider {

    /** Error reported by a JWT provider */
    class Exception(message: String) : java.lang.Exception(message)

    /**
     * The current JWT, or null if none is available
     */
    val jwt: String?

    /**
     * Issues a valid JWT for given entitler and passes it,
     * or the failure, to the callback.
     */
    fun provideValidJwt(entitler: UUID?,
                        callback: (token: String?, exception: Exception?)->Unit)

    /**
     * Invalidates current JWT after it has been rejected as expired or invalid.
     */
    fun jwtHasExpiredOrIsInvalid()

    /** Dist reported that entitler does not have entitlements to current JWT */
    fun jwtDoesNotProvideEntitlements(entitler: UUID?)
}
