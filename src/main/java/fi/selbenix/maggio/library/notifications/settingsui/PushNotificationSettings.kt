/*
 * Resolves and stores the user's push notification choices: the master switch and the per-topic
 * overrides both live in UserProfile, while the default for each topic comes from the
 * configuration's topic list.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettings(
    private val userProfile: UserProfile,
    private val pushNotificationConfig: PushNotificationsConfiguration,
) {

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = userProfile.areUserVisiblePushNotificationsEnabled()
        set(enabled) {
            userProfile.setAreUserVisiblePushNotificationsEnabled(enabled)
        }

    fun isTopicEnabled(id: String): Boolean {
        val topic = topicWithIdentifier(id) ?: return false
        // An override stored in the profile wins over the topic's autoEnable default, so a topic
        // with autoEnable true and a stored false reads false; an id that is not in the
        // configuration reads as false.
        return userProfile.pushTopicEnableOverrides()?.get(topic.id) ?: topic.autoEnable
    }

    fun setTopicEnabled(id: String, enabled: Boolean) {
        // Works on a copy of the stored overrides, adds or replaces the one entry and writes the
        // whole map back to the profile.
        val overrides = userProfile.pushTopicEnableOverrides()?.toMutableMap() ?: mutableMapOf()
        overrides[id] = enabled
        userProfile.setPushTopicEnableOverrides(overrides)
    }

    private fun topicWithIdentifier(id: String): PushNotificationTopic? {
        for (topic in pushNotificationConfig.topics) {
            if (topic.id == id) {
                return topic
            }
        }
        return null
    }
}
