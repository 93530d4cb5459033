/*
 * Declares the payload key names a handler expects from each push.
 */
package fi.selbenix.maggio.library.notifications

/**
 * Names the push payload keys that a notification handler reads.
 */
interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: Array<String>
}
