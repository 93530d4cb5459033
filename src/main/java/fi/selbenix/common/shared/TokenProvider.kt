package fi.selbenix.common.shared

import java.util.UUID

/**
 * [TokenProvider] provides authentication tokens for secure requests
 */
interface TokenProvider {
    fun token(
        reason: RequestReason,
        trigger: TokenRequestTrigger,
        callback: (token: String) -> Unit
    )

    /**
     * Returns true if any token is retrievable.
     */
    val hasToken: Boolean

    /**
     * Identifies which component initiated a token request.
     */
    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS
    }

    /**
     * Why a token is being requested; the content id is optional and defaults to null when the
     * request is not tied to one item.
     */
    sealed class RequestReason {
        class NoToken(
            val contentId: UUID? = null
        ) : RequestReason()

        class NoEntitlements(
            val contentId: UUID? = null
        ) : RequestReason()

        object NoAccess : RequestReason()
    }
}
