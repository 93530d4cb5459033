/*
 * Groups what push handling needs from the app: a configuration, a data handler created for a
 * given Context, and the names of the payload keys to pass on.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;

/**
 * Gives the push notification configuration, the handler for received payloads and the payload
 * keys that are passed on to it.
 */
public interface IPushNotificationConfigProvider {
    PushNotificationsConfiguration getPushNotificationConfig();

    PushNotificationDataHandler createPushNotificationDataHandler(Context context);

    String[] getPushNotificationDataKeys();
}
