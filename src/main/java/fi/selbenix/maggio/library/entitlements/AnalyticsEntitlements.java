/*
 * Carries analytics data about an external user: the product identifiers as an array and the
 * address fields as a map. The constructor's unchecked cast only widens the map's static type, and
 * the getters return the stored references.
 */
package fi.selbenix.maggio.library.entitlements;

import java.util.Map;

public final class AnalyticsEntitlements {
    public final String[] publisherExternalUserProductIdentifiers;
    public final Map<String, Object> publisherExternalUserAddress;

    @SuppressWarnings("unchecked")
    public AnalyticsEntitlements(String[] publisherExternalUserProductIdentifiers,
                                 Map<String, ? extends Object> publisherExternalUserAddress) {
        this.publisherExternalUserProductIdentifiers = publisherExternalUserProductIdentifiers;
        // The cast copies nothing: the stored field is the caller's map object itself.
        this.publisherExternalUserAddress = (Map<String, Object>) publisherExternalUserAddress;
    }

    public final Map<String, Object> getPublisherExternalUserAddress() {
        return publisherExternalUserAddress;
    }

    public final String[] getPublisherExternalUserProductIdentifiers() {
        return publisherExternalUserProductIdentifiers;
    }
}
