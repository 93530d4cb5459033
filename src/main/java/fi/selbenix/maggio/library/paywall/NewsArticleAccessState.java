package fi.selbenix.maggio.library.paywall;

/**
 * A class to model some article state related to accessing an article.
 *
 */

public enum NewsArticleAccessState {
    /**
     * Article access state is not known, e.g. not calculated yet
     */
    UNKNOWN,

    /**
     * The article cannot be accessed.
     */
    NO_ACCESS,

    /**
     * The user can access the article if they use some of their metered
     * paywall allocation.
     */
    CAN_BE_ACCESSED_VIA_METERED_PAYWALL,

    /**
     * There is a paywall, but there is not enough remaining allowance
     * to access the article.
     */
    METERED_PAYWALL_FULL,

    /**
     * Access can be granted.
     */
    HAS_ACCESS,

    /**
     * The article needs premium access, which the user does not have.
     */
    NEEDS_PREMIUM_ACCESS
}
