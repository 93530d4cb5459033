package fi.selbenix.editions.internal.model;

/**
 * Key for the stored publisher data.
 */
public final class PublisherDataStoreKt {
    /**
     * Preferences key for publisher data; renaming it loses saved data.
     */
    public static final String KEY_PUBLISHER_DATA = "fi.selbenix.maggio.library.UserProfile.publisherData";
}
