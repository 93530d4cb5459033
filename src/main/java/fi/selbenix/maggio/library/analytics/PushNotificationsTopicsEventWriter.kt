/*
 * Builds three kinds of push-notification analytics events and writes each one straight to
 * LibraryAnalytics: master switch changes, topic switch changes, and subscription status with the
 * token and subscribed topics. Each event is created under a fixed name and given its attributes
 * under the constant keys defined here. The topic list goes through topicsToString, so the same
 * set of topics always yields the same attribute string whatever order it arrives in.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"
const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"
const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"
const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"
const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"
const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"

fun onMasterSwitchChange(isEnabled: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, isEnabled)
    LibraryAnalytics.write(event)
}

fun onTopicDidChangeSelection(topicId: String, isSelected: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, isSelected)
    LibraryAnalytics.write(event)
}

fun sendNotificationsSubscriptionStatus(notificationToken: String, topics: Array<String>?) {
    val event = Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
            .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
            .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(topics))
    LibraryAnalytics.write(event)
}

fun topicsToString(topics: Array<String>?): String {
    // Sorting before joining means sports,news and news,sports both become "news,sports"; a null
    // array gives an empty string instead of failing.
    topics?.let {
        val sorted = it.sortedArray()
        return sorted.joinToString(",")
    } ?: return ""
}
