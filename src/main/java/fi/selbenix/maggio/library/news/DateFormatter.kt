/*
 * Formats dates for display using three locale-specific patterns read from string resources at
 * construction. getFormattedDate chooses a pattern through dateFormat. A date at exactly midnight
 * counts as date-only and never gets the today pattern. Other dates get the today pattern on the
 * current calendar day, the this-year pattern within the current year, and the date-only pattern
 * otherwise. The checks use a calendar from Calendar.getInstance, so they follow the default time
 * zone and the current time at each call.
 */
package fi.selbenix.maggio.library.news

import fi.keskisuomalainen.areader.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class DateFormatter(
    use24hClock: Boolean
) {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        // Only the today pattern depends on use24hClock; the other two patterns are the same for
        // both clocks.
        val todayFormatString = if (use24hClock) {
            localeContext.getString(R.string.ui_date_format_today_24h)
        } else {
            localeContext.getString(R.string.ui_date_format_today_12h)
        }

        val thisYearFormatString = localeContext.getString(R.string.ui_date_format_this_year)
        val dateOnlyFormatString = localeContext.getString(R.string.ui_date_format_date_only)
        val locale = localeContext.locale

        todayDateFormat = SimpleDateFormat(todayFormatString, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearFormatString, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyFormatString, locale)
    }

    /**
     * For example, 00:00:00 on today's date gives the this-year pattern, while 14:30 today gives
     * the today pattern. A midnight date in an earlier year gives the date-only pattern.
     */
    private fun dateFormat(date: Date) = when {
        date.isDateOnly() -> {
            when {
                date.isThisYear() -> {
                    thisYearDateFormat
                }

                else -> {
                    dateOnlyFormat
                }
            }
        }

        date.isToday() -> {
            todayDateFormat
        }

        date.isThisYear() -> {
            thisYearDateFormat
        }

        else -> {
            dateOnlyFormat
        }
    }

    /**
     * Milliseconds are not checked, so 00:00:00.500 also counts as date-only.
     */
    private fun Date.isDateOnly(): Boolean {
        val date = GregorianCalendar.getInstance()
        date.time = this
        val hour = date.get(Calendar.HOUR_OF_DAY)
        val minute = date.get(Calendar.MINUTE)
        val second = date.get(Calendar.SECOND)

        return hour == 0 && minute == 0 && second == 0
    }

    private fun Date.isThisYear(): Boolean {
        val today = GregorianCalendar.getInstance()
        val date = GregorianCalendar.getInstance()
        date.time = this

        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
    }

    /**
     * Day, month and year are all compared, because the day of the month alone would also match
     * the same day in other months.
     */
    private fun Date.isToday(): Boolean {
        val today = GregorianCalendar.getInstance()
        val date = GregorianCalendar.getInstance()
        date.time = this

        val todayDay = today.get(Calendar.DAY_OF_MONTH)
        val todayMonth = today.get(Calendar.MONTH)
        val todayYear = today.get(Calendar.YEAR)

        val dateDay = date.get(Calendar.DAY_OF_MONTH)
        val dateMonth = date.get(Calendar.MONTH)
        val dateYear = date.get(Calendar.YEAR)

        return todayDay == dateDay && todayMonth == dateMonth && todayYear == dateYear
    }

    /**
     * A null date gives null, not an empty string.
     */
    fun getFormattedDate(date: Date?): String? {
        if (date == null) {
            return null
        }

        return dateFormat(date).format(date)
    }
}
