/*
 * A stateless object with one filter, which keeps the caller's order because List.filter preserves
 * it.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.CatalogEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CatalogEntryUtils {
    /**
     * Keeps every issue whose product tag is not one of dateLimitedProductTags. An issue of a tag
     * in dateLimitedProductTags is kept only when it was published on the same calendar day as
     * now, with both dates read in the given time zone (an unknown zone id reads as GMT).
     */
    fun filterIssuesByTagOrDate(
        issues: List<CatalogEntry>,
        dateLimitedProductTags: Array<String>,
        timeZone: String,
        now: Date
    ): List<CatalogEntry> {
        // Comparing yyyy-MM-dd strings compares calendar days, so 23:30 and 00:30 in the zone
        // count as different days even though they are one hour apart.
        val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // For example, in a zone at UTC+2, a publish time of 23:00 UTC is 01:00 the next day there
        // and counts as that day.
        dayFormat.timeZone = TimeZone.getTimeZone(timeZone)
        val today = dayFormat.format(now)

        return issues.filter { issue ->
            !dateLimitedProductTags.contains(issue.productTag) || dayFormat.format(issue.publishDate) == today
        }
    }
}
