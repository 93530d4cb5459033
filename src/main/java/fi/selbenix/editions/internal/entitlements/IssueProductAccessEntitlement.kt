/*
 * Holds one product's access: every issue when ranges is null, otherwise only issues published
 * within some range.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.util.Date

data class IssueProductAccessEntitlement(val productTag: String,
                                         /** List of lists of two dates or null if access to all issues */
                                         val ranges: List<List<Date>>?) {

    val hasAccessToAllIssues: Boolean get() = ranges == null

    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) return true

        if (date == null) {
            Log.warn {
                "Date is null"
            }
            return false
        }

        // Each inner list is destructured into its first two dates, and both bounds are inclusive.
        return ranges?.any { (date1, date2) ->
            date1.time <= date.time && date2.time >= date.time
        } ?: false
    }
}
