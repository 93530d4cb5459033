/*
 * Parses issue-bookmark push data into typed fields, and construction fails when a required field
 * is missing. create turns that failure into a logged null.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log

class NotificationIssueBookmarkDescription private constructor(map: Map<String, String>) {
    val body: String? = map[KEY_BODY]
    val issueGuid: String? = map[KEY_ISSUE_GUID]
    val issuePage: String? = map[KEY_ISSUE_PAGE]

    /**
     * check throws IllegalStateException if the body, guid or page is absent, and create catches
     * it.
     */
    init {
        check(body != null
                && issueGuid != null
                && issuePage != null)
    }

    /**
     * XORs the two string hashes, so the same guid and page always give the same id. init
     * guarantees that both are non-null.
     */
    val notificationIdentifier: Int
        get() = issueGuid.hashCode() xor issuePage.hashCode()

    companion object : PushNotificationDataHandlerDataKeyProvider {
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_TASK_ID = "task_id"

        // NotificationDataForwarder routes on these keys, which include KEY_TASK_ID, but the
        // constructor does not require KEY_TASK_ID.
        override val dataKeys: Array<String>
            get() = arrayOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            var description: NotificationIssueBookmarkDescription? = null
            try {
                description = NotificationIssueBookmarkDescription(data)
            } catch (e : Exception) {
                Log.error(e)
            }
            return description
        }
    }
}
