/*
 * Holds compile-time string constants in a companion object, so callers use them as
 * MaggioEventKeys.NAME without creating an instance. The ATTRIBUTE_ constants are short key names,
 * and the EVENT_ constants are readable phrases naming user actions in the reader.
 */
package fi.selbenix.editions.internal.event

internal class MaggioEventKeys {
    companion object {
        /**
         * Each value is the exact key text that is emitted. Renaming a constant is safe, but
         * changing its string changes the key that consumers receive.
         */
        const val ATTRIBUTE_PAGE_ANALYTICS_ID: String = "PageAnalyticsID"
        const val ATTRIBUTE_PRODUCT_TAG: String = "ProductTag"
        const val ATTRIBUTE_PRODUCT_NAME: String = "ProductName"
        const val ATTRIBUTE_ISSUE_GUID: String = "IssueGuid"
        const val ATTRIBUTE_ISSUE_PAGE_GUID: String = "IssuePageGuid"
        const val ATTRIBUTE_ISSUE_PAGE_COUNT: String = "IssuePageCount"
        const val ATTRIBUTE_URL: String = "URL"
        const val ATTRIBUTE_PAGE_VIEW_DURATION: String = "PageViewDuration"
        const val ATTRIBUTE_ISSUE_NAME: String = "IssueName"
        const val ATTRIBUTE_PAGE_NUMBER: String = "IssuePageNumber"
        const val ATTRIBUTE_PAGE_TITLE: String = "IssuePageTitle"
        const val ATTRIBUTE_PAGE_CATEGORY: String = "IssuePageCategory"

        /**
         * The event names contain spaces and mixed case, so any consumer matching on them must
         * compare the full phrase exactly.
         */
        const val EVENT_DID_NAVIGATE_TO_PAGE: String = "Did navigate to page"
        const val EVENT_DID_OPEN_TOC_LIST: String = "Did open TOC list"
        const val EVENT_DID_CLOSE_TOC_LIST: String = "Did close TOC list"
        const val EVENT_DID_OPEN_LINK: String = "Page did open link"
        const val EVENT_DID_START_FILLING_CROSSWORD: String = "Did start filling crossword"
        const val EVENT_DID_DESTROY_READING_ACTIVITY: String = "Did destroy reading activity"
        const val EVENT_DID_ROTATE_TO_ORIENTATION: String = "Did rotate to orientation"
        const val EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW: String = "Did navigate to page grid view"

    }
}
