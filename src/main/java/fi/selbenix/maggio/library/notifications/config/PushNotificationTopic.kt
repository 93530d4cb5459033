/*
 * Gson-mapped description of one push topic, with optional user-visible name and description.
 */
package fi.selbenix.maggio.library.notifications.config

import com.google.gson.annotations.SerializedName

data class PushNotificationTopic(
    @SerializedName("id") val id: String,
    @SerializedName("auto_enable") private val _autoEnable: Boolean? = false,
    @SerializedName("name") val name: String? = null, // User-visible topic name (if needed)
    @SerializedName("description") val description: String? = null // User-visible topic description
) {
    /**
     * Gson can leave the backing field null despite the Kotlin default, so null reads as false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
