/*
 * Turns incoming push messages, from Firebase or from a launch Bundle, into on-screen toasts,
 * server acknowledgements and data forwarded to the configured data handler. Both processMessage
 * overloads hand their work to an AppStateExecutor. The RemoteMessage path first records the raw
 * data with LatestNotificationTypeHolder, then shows the toast and processes the data. processData
 * reads the current push config and the stored token, acknowledges through
 * NotificationRequestHandler when both a token and a task_id exist, and forwards the data either
 * way. Without a config nothing is acknowledged or forwarded.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Toast
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles received push messages: shows a toast for notifications,
 * acknowledges them to the server and forwards their data.
 */
class NotificationsManager(private val contextProvider: () -> Context,
                                    private val application: Application) {

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(contextProvider())
    private val pushNotificationConfigProvider = PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    private val registerer = PushNotificationRegisterer(contextProvider(), application)

    private val appStateExecutor = AppStateExecutor()

    private fun processData(data: Map<String, String?>?) {
        if (data != null) {
            val config = pushNotificationConfigProvider.getPushNotificationConfig()
            if (config != null) {
                val appId = config.appId
                val pushToken = preferences.getString("push_instance_token", null)
                val notificationId = data["task_id"]
                // A missing token or task_id only skips the acknowledgement; the data is still
                // forwarded below.
                if (pushToken != null && notificationId != null) {
                    acknowledgeNotification(NotificationRequestHandler, appId, pushToken, notificationId)
                } else {
                    if (pushToken == null) {
                        Log.warn("No token stored available.")
                    }
                    if (notificationId == null) {
                        Log.warn("Notification id is missing from  message")
                    }
                }
                handleNotification(data)
            }
        } else {
            Log.warn("Wrong data in FCM message")
        }
    }

    private fun processNotification(notification: RemoteMessage.Notification?) {
        val config = pushNotificationConfigProvider.getPushNotificationConfig()
        // Messages without a notification part, or arriving while no config is set, show no toast.
        if (notification != null && config != null) {
            showNotificationToast(notification)
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Posted to the main looper so the toast is created on the main thread, whatever thread
        // the executor runs on.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            Toast.makeText(contextProvider(), notification.body, Toast.LENGTH_LONG).show()
        }
    }

    private fun acknowledgeNotification(notificationRequestHandler: NotificationRequestHandler, appId: String, pushToken: String, notificationId: String) {
        val body = JSONObject()
        try {
            body.put("app_id", appId)
            body.put("firebase_registration_id", pushToken)
            body.put("task_id", notificationId)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        notificationRequestHandler.acknowledge(body)
    }

    private fun handleNotification(notification: Map<String, String?>) {
        // A new handler is created through the config provider for every message.
        val notificationDataHandler = pushNotificationConfigProvider.createPushNotificationDataHandler(contextProvider())
        notificationDataHandler.handleNotification(notification)
    }

    fun updateRegistration() {
        appStateExecutor.execute(Runnable {
            registerer.updateRegistrationIfNeeded()
        })
    }

    fun processMessage(message: RemoteMessage) {
        LatestNotificationTypeHolder.receivedData(message.data)
        appStateExecutor.execute(Runnable {
            Log.info("Received push notification: $message")
            processNotification(message.notification)
            processData(message.data)
        })
    }

    fun checkNotificationFromBundle(bundle: Bundle?): Boolean {
        // True only when the bundle exists and holds a task_id string; a null bundle gives false.
        return bundle?.getString("task_id") != null
    }

    fun processMessage(bundle: Bundle?) {
        appStateExecutor.execute(Runnable {
            if (bundle != null) {
                // Holds task_id plus every key the config provider lists; keys missing from the
                // bundle map to null, so processData skips the acknowledgement when task_id is
                // absent.
                val data = ArrayMap<String, String?>().apply {
                    put("task_id", bundle.getString("task_id"))
                    pushNotificationConfigProvider.getPushNotificationDataKeys().forEach {
                        put(it, bundle.getString(it))
                    }
                }
                processData(data)
            }
        })
    }
}
