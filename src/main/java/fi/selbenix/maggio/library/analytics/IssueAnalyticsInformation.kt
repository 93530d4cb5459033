/*
 * Holds the four issue fields that IssueEventDecorator copies onto events, filled either from a
 * catalog entry or from a ContentValues row.
 */
package fi.selbenix.maggio.library.analytics

import android.content.ContentValues
import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
* information about an issue to be included in analytic events
**/

class IssueAnalyticsInformation {
    val name: String?
    val productTag: String?
    val productName: String?
    val issueUuid: String?

    constructor(issue: CatalogEntry) {
        name = issue.name
        productTag = issue.productTag
        productName = issue.productName
        issueUuid = issue.guid
    }

    /**
     * Each column is read as a string, and a column that is absent leaves its field null.
     */
    constructor(contentValues: ContentValues) {
        name = contentValues.getAsString("name")
        productTag = contentValues.getAsString("product_tag")
        productName = contentValues.getAsString("product_name")
        issueUuid = contentValues.getAsString("guid")
    }
}
