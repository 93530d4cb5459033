/*
 * Reads alert push data into four optional string fields and requires a title or a body. create
 * returns null instead of throwing when both are missing. The companion also lists the recognised
 * keys, which LatestNotificationTypeHolder uses to classify data as an alert.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log

class NotificationAlertDescription private constructor(data: Map<String, String>) {

    val title: String?
    val body: String?
    val publisherItemId: String?
    val externalBrowserUrl: String?

    init {
        title = data["title"]
        body = data["body"]
        publisherItemId = data["publisher-item-id"]
        externalBrowserUrl = data["external-browser-url"]

        // only body or title is really required
        check((title != null || body != null))
    }

    companion object: PushNotificationDataHandlerDataKeyProvider {
        override val dataKeys: Array<String>
            get() = arrayOf(
                "title",
                "body",
                "publisher-item-id",
                "external-browser-url"
            )

        fun create(data: Map<String, String>): NotificationAlertDescription? =
            try {
                NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
    }

    /**
     * Uses the publisher item id's hash, or else the title's. A null title hashes to 0, so two
     * alerts with only a body both get id 0 and replace each other.
     */
    val notificationIdentifier get() = publisherItemId?.hashCode() ?: title.hashCode()

}
