package fi.selbenix.editions.internal.model;

/**
 * Key for a hash of the latest Issues.json file, allowing fast comparison with no need to parse
 * any content.
 */
public final class IssuesHashStoreKt {
    /**
     * Preferences key for the stored hash; changing it drops the existing value.
     */
    public static final String KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH";
}
