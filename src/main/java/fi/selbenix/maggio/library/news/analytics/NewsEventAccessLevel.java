package fi.selbenix.maggio.library.news.analytics;

/**
 * Analytics helper for article access level type.
 */
public enum NewsEventAccessLevel {
    /**
     * The user cannot access the current page at all due to lack of entitlements.
     */
    NO_ACCESS("no_access"),

    /**
     * The user can access some content, but may run out of credit if accessing
     * more than one page.
     */
    METERED_ACCESS("metered_access"),

    /**
     * The user has an all-access-entitlement which permits access to
     * any page.
     */
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement");

    /**
     * Lower-case string sent to analytics for this level; renaming a constant leaves the reported
     * value unchanged.
     */
    public final String analyticsValue;

    NewsEventAccessLevel(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    /**
     * Returns the same string as the public field.
     */
    public final String getAnalyticsValue() {
        return analyticsValue;
    }
}
