package fi.selbenix.editions.internal.model;

/**
 * Key for the last alert configuration from Issues.json.
 */
public final class IssuesJsonAlertConfigurationStoreKt {
    /**
     * Preferences key for the stored alert; renaming it loses saved data.
     */
    public static final String KEY_LAST_ISSUES_JSON_ALERT = "lastIssuesJsonAlertKey";
}
