package fi.selbenix.editions.internal.model;

/**
 * Key for the ETag value of the latest Issues.json download.
 */
public final class IssuesEtagStoreKt {
    /**
     * Preferences key for the stored ETag; changing it loses the stored value.
     */
    public static final String KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.ISSUES_ETAG";
}
