package fi.selbenix.maggio.library.notifications;

/**
 * Entry names used in notification server requests.
 */
public final class NotificationRequestHandlerKt {

    /** Name of the entry containing the device identifier. */
    public static final String IDENTIFIER_KEY = "task_id";

    /** Name of the entry containing the app identifier. */
    public static final String APP_ID_KEY = "app_id";

    /** Name of the entry containing the app version. */
    public static final String VERSION_KEY = "version";

    /** Name of the entry containing the Firebase sender identifier. */
    public static final String SENDER_ID_KEY = "firebase_sender_id";

    /** Name of the entry containing the Firebase registration identifier. */
    public static final String REGISTRATION_ID_KEY = "firebase_registration_id";

    /** Name of the entry containing the topics. */
    public static final String TOPICS_KEY = "topics";

    /** Name of the entry containing the user agent. */
    public static final String USER_AGENT_KEY = "user_agent";
}
