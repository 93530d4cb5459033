/*
 * Picks between a "one" and an "other" format string, read by Gson from those keys, and fills in
 * the count using root locale formatting.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName
import java.util.Locale

class PluralFormatString(
        @SerializedName("other") val otherFormat: String,
        @SerializedName("one") val oneFormat: String?) {

    fun formattedForCount(count: Int): String {
        if (count == 1) {
            // Only a count of exactly 1 with a non-null one format uses it. Counts such as 0, 2 or
            // -1 use otherFormat.
            oneFormat?.let { return String.format(Locale.ROOT, it, count) }
        }
        return String.format(Locale.ROOT, otherFormat, count)
    }
}
