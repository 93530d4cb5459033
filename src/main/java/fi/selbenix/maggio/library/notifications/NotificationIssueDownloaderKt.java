package fi.selbenix.maggio.library.notifications;

/**
 * Extra field key for getting issue guid from push notification payload
 */
public final class NotificationIssueDownloaderKt {
    /**
     * New issue arrived guid key
     */
    public static final String NEW_ISSUE_GUID_KEY = "issue_guid";
}
