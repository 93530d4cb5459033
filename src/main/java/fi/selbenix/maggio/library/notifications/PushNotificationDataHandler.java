/*
 * Declares one callback that takes a push payload as string key-value pairs.
 */
package fi.selbenix.maggio.library.notifications;

import java.util.Map;

/**
 * Acts on the data payload of a received push notification.
 */
public interface PushNotificationDataHandler {
    void handleNotification(Map<String, String> data);
}
