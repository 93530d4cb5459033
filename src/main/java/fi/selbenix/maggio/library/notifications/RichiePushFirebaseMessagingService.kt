/*
 * Receives Firebase Cloud Messaging callbacks, passing incoming messages to the shared
 * notifications manager and persisting token rotations in shared preferences for the registerer to
 * act on.
 */
package fi.selbenix.maggio.library.notifications

import android.preference.PreferenceManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class RichiePushFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * These preference keys are also read by PushNotificationRegisterer, so both classes must use
     * the same names.
     */
    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }

    private val notificationsManager = NotificationsManagerHolder.notificationsManager

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        notificationsManager.processMessage(remoteMessage)
    }

    override fun onNewToken(newToken: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val oldToken: String? = preferences.getString(TOKEN_KEY, null)
        preferences.edit().putString(TOKEN_KEY, newToken).apply()
        //We need to explicitly store a token for deregistration only if the new token is different from the previous one
        if (oldToken != newToken) {
            // When oldToken is null, putting null removes the key, so no deregistration is queued.
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, oldToken).apply()
        }
        // Asks the manager to refresh registration once both keys are written.
        notificationsManager.updateRegistration()
    }
}
