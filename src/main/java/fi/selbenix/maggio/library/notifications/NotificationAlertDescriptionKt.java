/*
 * String keys naming the title, body, external browser URL and publisher item id entries of a
 * notification alert.
 */
package fi.selbenix.maggio.library.notifications;

public final class NotificationAlertDescriptionKt {
    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY = "body";
    public static final String KEY_EXTERNAL_BROWSER_URL = "external-browser-url";
    public static final String KEY_PUBLISHER_ITEM_ID = "publisher-item-id";
}
