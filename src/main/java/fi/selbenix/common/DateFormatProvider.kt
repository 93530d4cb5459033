/*
 * Provides three shared SimpleDateFormat patterns: one reads an explicit zone offset, one is fixed
 * to GMT with a literal Z, and one reads and writes UTC with milliseconds. The wrapper functions
 * are @Synchronized on this object because SimpleDateFormat keeps mutable state between calls.
 */
package fi.selbenix.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {
    @JvmField
    val timeZoneDateFormat = 
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)

    @JvmField
    val gmtDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    @JvmField
    val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    @Synchronized
    fun formatRFC3339(date: Date) = timestampFormatRFC3339.format(date)

    @Synchronized
    fun parseRFC3339(dateString: String) = timestampFormatRFC3339.parse(dateString)

    @Synchronized
    fun parseWithTimeZone(s: String?): Date? {
        // Null input gives null; a malformed string still makes parse throw ParseException.
        if (s == null)
            return null
        return timeZoneDateFormat.parse(s)
    }

    @Synchronized
    fun parseWithoutTimeZone(s: String?): Date? {
        if (s == null)
            return null
        return gmtDateFormat.parse(s)
    }
}
