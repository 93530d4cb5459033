package fi.selbenix.maggio.library.news.analytics;

/**
 * The source of the entitlement that grants all access to all content
 *
 */

public enum NewsEventAllAccessEntitlementSource {
    /**
     * Entitlement is not available
     */
    NONE("none"),

    /**
     * Entitlement is available through in-app-purchase
     */
    IAP("iap"),

    /**
     * Entitlement is available through login (subscription via another channel)
     */
    LOGIN("login");

    /**
     * Lower-case string reported to analytics, kept separate from the constant name.
     */
    public final String analyticsValue;

    NewsEventAllAccessEntitlementSource(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    /**
     * Returns the same string as the public field.
     */
    public final String getAnalyticsValue() {
        return analyticsValue;
    }
}
