/*
 * Keeps the push backend's record of this device's token and topic subscriptions in step with
 * local state. The constructor snapshots the stored token and the active topics.
 * updateRegistrationIfNeeded compares that snapshot with fresh values from shared preferences and
 * the configuration, reports changes to analytics, and posts a register request with the filtered
 * topics when the token, topics, OS level, app version or a missing sender id call for it. A token
 * parked for deregistration by the messaging service is then sent with an empty topic list and
 * cleared.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context
import android.os.Build
import android.preference.PreferenceManager

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.util.AdsPrivateApi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PushNotificationRegisterer(
    private val context: Context,
    private val application: Application
) {
    /**
     * These are the default shared preferences, the same store the messaging service writes the
     * token keys into.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Set after the first attempt, even if no token existed or sending failed, so the initial
     * report happens at most once per instance.
     */
    private var initialStatusSentToAnalytics = false
    private val pushNotificationConfigProvider: IPushNotificationConfigProvider? =
        PushNotificationConfigProviderHolder.pushNotificationConfigProvider
    /**
     * These are the last topics and token reported to analytics; updateRegistrationIfNeeded
     * compares against them to detect a change, then overwrites them.
     */
    private var currentActiveTopics: List<String> = emptyList()

    private var currentToken: String? = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)

    /**
     * Without a provider or config the topics stay empty, so a later update whose config yields
     * topics counts them as changed.
     */
    init {
        pushNotificationConfigProvider?.pushNotificationConfig?.let { pushNotificationConfig ->
            currentActiveTopics = currentActiveTopicsFromConfig(pushNotificationConfig)
        }
    }

    /**
     * Builds the topic ids to subscribe from the config and the user's per-topic settings; a null
     * profile or null topic array gives an empty list.
     */
    private fun currentActiveTopicsFromConfig(pushNotificationConfig: PushNotificationsConfiguration): List<String> {
        return UserProfile.newInstance(context)?.let { userProfile ->
            val pushNotificationSettings = PushNotificationSettings(userProfile, pushNotificationConfig)
            pushNotificationSettings.areUserVisiblePushNotificationsEnabled.let { userVisiblePushNotificationsEnabled ->
                pushNotificationConfig.topics?.mapNotNull { topic ->
                    topic?.id?.let { topicId ->
                        if (pushNotificationSettings.isTopicEnabled(topicId) && (topic.name == null || userVisiblePushNotificationsEnabled)) {
                            topicId
                        } else null
                    } ?: run {
                        Log.warn("null topic or null id found")
                        null
                    }
                } ?: emptyList()
            }
        } ?: emptyList()
    }

    /**
     * Asks the backend to drop every subscription for an old token by posting it with an empty
     * topics array and no sender id.
     */
    private fun deregisterToken(
        deregisteredToken: String?,
        appId: String?,
        userAgent: String?,
        version: String,
        notificationsRequestHandler: NotificationRequestHandler
    ) {
        val topicsJsonArray = JSONArray()
        val parameters = JSONObject()
        try {
            parameters.put("app_id", appId)
            parameters.put("firebase_registration_id", deregisteredToken)
            if (userAgent != null) {
                parameters.put("user_agent", userAgent)
            }
            parameters.put("topics", topicsJsonArray)
            parameters.put("version", version)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Deregistering push notification topics for token '$deregisteredToken'")
        notificationsRequestHandler.deregisterToken(parameters)
    }

    private fun registerToken(
        registeredToken: String?,
        senderId: String?,
        appId: String?,
        userAgent: String?,
        registeredTopics: List<String>,
        version: String,
        notificationsRequestHandler: NotificationRequestHandler
    ) {
        // The whole current topic list is sent each time, not only the topics that changed.
        val topicsJsonArray = JSONArray(registeredTopics)

        val parameters = JSONObject()
        try {
            parameters.put("app_id", appId)
            parameters.put("firebase_registration_id", registeredToken)
            parameters.put("firebase_sender_id", senderId)
            if (userAgent != null) {
                parameters.put("user_agent", userAgent)
            }
            parameters.put("topics", topicsJsonArray)
            parameters.put("version", version)
        } catch (e: JSONException) {
            Log.error(e)
            return
        }
        Log.info("Registering push notification topics '$registeredTopics' for token '$registeredToken'")
        notificationsRequestHandler.registerToken(parameters)
    }

    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(it, currentActiveTopics.toTypedArray())
                } catch (e: Exception) {
                    Log.error("Error sending notification subscription status: ${e.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    /**
     * Does the analytics report first, then registration, then deregistration; with no
     * configuration it does nothing beyond the one-time report.
     */
    fun updateRegistrationIfNeeded() {
        sendInitialStatusIfNotSent()

        // Read again here because the messaging service may have stored a new token after this
        // instance was built.
        val registeredToken: String? = preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val deregisterToken: String? = preferences.getString(
            RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY,
            null
        )
        val pushNotificationConfiguration = pushNotificationConfigProvider?.pushNotificationConfig
        if (pushNotificationConfiguration != null) {
            val appId = pushNotificationConfiguration.appId
            val userAgent = AdsPrivateApi.getUserAgentInstance().getUserAgent(application)
            val librarianBuildVersion: String = Librarian.getBuildVersion(context)
            val notificationsRequestHandler = NotificationRequestHandler
            // The sender id is looked up at runtime by the resource name gcm_defaultSenderId, so
            // that string resource must exist in the app package.
            val gcmDefaultSenderIdId = context.resources.getIdentifier(
                "gcm_defaultSenderId", "string", context.packageName
            )
            val senderId: String = context.getString(gcmDefaultSenderIdId)

            val currentTopics = currentActiveTopicsFromConfig(pushNotificationConfiguration)
            var tokensAreDifferentNow = false

            // A token differing from the last reported one, or a changed topic set, counts as a
            // change; enabling one more topic, for instance, alters currentTopics and triggers
            // both analytics and re-registration.
            if (currentToken != registeredToken || currentActiveTopics != currentTopics) {
                tokensAreDifferentNow = true
            }

            if (registeredToken != null && tokensAreDifferentNow) {
                sendNotificationsSubscriptionStatus(
                    registeredToken,
                    currentTopics.toTypedArray()
                )
                currentToken = registeredToken
                currentActiveTopics = currentTopics
            }

            // These are the values stored by the last registration. On first run os_version reads
            // 0, which never equals SDK_INT, so registration happens once a token exists.
            val registeredVersion = preferences.getInt("os_version", 0)
            val registeredAppVersion = preferences.getString("app_version", null)
            val registeredSenderId = preferences.getString("firebase_sender_id", null)
            val currentAppVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            val currentVersion = Build.VERSION.SDK_INT
            val currentVersionChanged = currentVersion != registeredVersion
            val appVersionChanged = currentAppVersion != registeredAppVersion
            if (registeredToken != null && (tokensAreDifferentNow || currentVersionChanged || appVersionChanged || registeredSenderId == null)) {
                registerToken(
                    registeredToken,
                    senderId,
                    appId,
                    userAgent,
                    currentTopics,
                    librarianBuildVersion,
                    notificationsRequestHandler
                )
                // Recorded so later calls skip registration until something changes again; apply
                // writes asynchronously.
                val preferencesEditor = preferences.edit()
                preferencesEditor.putInt("os_version", currentVersion)
                preferencesEditor.putString("app_version", currentAppVersion)
                preferencesEditor.putString("firebase_sender_id", senderId)
                preferencesEditor.apply()
            }
            // This is the old token left by the messaging service's onNewToken; it is removed
            // after the request is handed off, so it goes out once.
            if (deregisterToken != null) {
                deregisterToken(
                    deregisterToken,
                    appId,
                    userAgent,
                    librarianBuildVersion,
                    notificationsRequestHandler
                )
                preferences.edit().remove(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply()
            }
        }
    }
}
