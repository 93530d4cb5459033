package fi.selbenix.editions.internal.entitlements

/** Provides the authorization blob that authorizes issue downloads. */
interface AuthorizationBlobProvider {
    /** Passes a valid blob, or null and the reason, to [completion]. */
    fun authorizationBlob(completion: (authorizationBlob: String?, exception: Exception?) -> Unit)
}
