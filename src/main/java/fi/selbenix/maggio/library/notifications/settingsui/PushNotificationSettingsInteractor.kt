/*
 * Sits between the settings screen and the stored preferences: each change logs an analytics
 * event, writes the setting, asks NotificationsManager to update its registration and then sends a
 * newly built ViewModel to the listener. The write comes before the rebuild, so the model the
 * listener receives already reflects the change.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration

class PushNotificationSettingsInteractor(
    private val notificationsManager: NotificationsManager,
    private val pushSettings: PushNotificationSettings,
    private val pushNotificationConfig: PushNotificationsConfiguration,
) {
    /**
     * Only one listener is held; a second addListener call replaces the first.
     */
    private var listener: Listener? = null

    fun addListener(listener: Listener) {
        this.listener = listener
        // Posting right away gives a new listener the current state without a separate call.
        postViewModelUpdate()
    }

    fun setMasterSwitchEnabled(enabled: Boolean) {
        onMasterSwitchChange(enabled)
        pushSettings.areUserVisiblePushNotificationsEnabled = enabled
        updateRegistration()
        postViewModelUpdate()
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        onTopicDidChangeSelection(identifier, enabled)
        pushSettings.setTopicEnabled(identifier, enabled)
        updateRegistration()
        postViewModelUpdate()
    }

    /**
     * Built from the stored settings on each call; topics whose name is null or empty are left
     * out, so configured names News, null and empty yield a single row.
     */
    fun viewModel(): ViewModel {
        val masterSwitchOn = pushSettings.areUserVisiblePushNotificationsEnabled
        val alltopics = pushNotificationConfig.topics
        val topics = mutableListOf<PushNotificationTopic>()
        for (topic in alltopics) {
            val name = topic.name
            if (!name.isNullOrEmpty()) {
                topics.add(topic)
            }
        }

        return ViewModel(
            masterSwitchOn,
            pushNotificationConfig.topicsDescription,
            topics.map {
                // The filter above kept only non-empty names, so the non-null assertion on name
                // holds, and every row's enabled flag copies the master switch state.
                Topic(
                    it.id,
                    name = it.name!!,
                    it.description,
                    checked = pushSettings.isTopicEnabled(it.id),
                    enabled = masterSwitchOn,
                )
            },
        )
    }

    private fun postViewModelUpdate() {
        listener?.onViewModelUpdate(viewModel())
    }

    private fun updateRegistration() {
        notificationsManager.updateRegistration()
    }

    interface Listener {
        fun onViewModelUpdate(viewModel: ViewModel)
    }

    data class ViewModel(
        val masterSwitchOn: Boolean,
        val topicsDescription: String,
        val topics: List<Topic>,
    )

    data class Topic(
        val id: String,
        val name: String,
        val description: String?,
        val checked: Boolean,
        val enabled: Boolean,
    )
}
