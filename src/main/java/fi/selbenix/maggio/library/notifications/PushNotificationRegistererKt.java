package fi.selbenix.maggio.library.notifications;

/**
 * Additional entry names used when registering for push notifications.
 */
public final class PushNotificationRegistererKt {
    /**
     * Name of the entry containing the OS version.
     */
    public static final String OS_VERSION_KEY = "os_version";

    /**
     * Name of the entry containing the app version.
     */
    public static final String APP_VERSION_KEY = "app_version";
}
