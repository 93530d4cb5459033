/*
 * Maps a Gson-parsed paywall meter setting: the number of free articles allowed in each calendar
 * period, the period itself as an enum, and display texts taken from the nested display config.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period") val freeArticlesPerPeriod: Int,
    @SerializedName("calendar_period") private val _calendarPeriod: String,
    @SerializedName("display_config") private val displayConfig: MeterDisplayConfig
) {
    /**
     * Any string other than exactly "day", "week" or "month" maps to INVALID, including a
     * different case such as "Day". The value is recomputed on every read.
     */
    val calendarPeriod: PaywallMeterConfigCalendarPeriod
        get() = when (_calendarPeriod) {
            "day" -> PaywallMeterConfigCalendarPeriod.DAY
            "week" -> PaywallMeterConfigCalendarPeriod.WEEK
            "month" -> PaywallMeterConfigCalendarPeriod.MONTH
            else -> PaywallMeterConfigCalendarPeriod.INVALID
        }

    val freeArticlesFormatString: PluralFormatString
        get() = displayConfig.freeArticlesText

    val getAccessString: String?
        get() = displayConfig.getAccessText
}
