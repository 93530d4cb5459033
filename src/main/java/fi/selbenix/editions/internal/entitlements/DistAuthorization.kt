package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * Dist authorization data.
 * @property entitlements      issues that the user can download
 * @property blob              issue bearer token
 * @property expires           expiration date of the auth token
 */
public data class DistAuthorization(
    val entitlements: IssueAccessEntitlements,
    val blob: String,
    val expires: Date
) {
    /**
     * Compared against the device clock at each read, so it can change from false to true over
     * time.
     */
    val hasExpired: Boolean
        get() = Date().after(expires)

    internal companion object {
        // Returns null if any argument is null; the elvis returns exit before a constructor is
        // called.
        fun from(entitlements: IssueAccessEntitlements?, blob: String?, expires: Date?): DistAuthorization? {
            return DistAuthorization(
                entitlements = entitlements ?: return null,
                blob = blob ?: return null,
                expires = expires ?: return null
            )
        }
    }
}
