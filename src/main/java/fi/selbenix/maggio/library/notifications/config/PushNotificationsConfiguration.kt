/*
 * Gson-mapped push settings: the app id sent as app_id on register and deregister, backend URLs,
 * topic text, and the topics the registerer filters.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

class PushNotificationsConfiguration(
    @SerializedName("push_app_id") val appId: String,
    @SerializedName("registration_url") val registrationUrl: String,
    @SerializedName("acknowledgement_url") val acknowledgementUrl: String,
    @SerializedName("topics_description") val topicsDescription: String,
    @SerializedName("topics") val topics: Array<PushNotificationTopic>
)
