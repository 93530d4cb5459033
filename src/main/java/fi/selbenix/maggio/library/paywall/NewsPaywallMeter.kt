/*
 * Counts free article reads per calendar month. It stores the used article UUIDs and the time of
 * the last use in one map under a single store key. Every read goes through
 * checkedPersistedValues, which wipes the map once its timestamp falls outside the current month,
 * so the quota resets lazily. A timer chain started at construction fires at each month start, so
 * the owner can refresh its listeners.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.interfaces.Clock
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.UUID
import kotlin.math.max

class NewsPaywallMeter(val meterConfig: NewsPaywallMeterConfig,
                       val meterDataStore: MeterDataStore,
                       val clock: Clock,
                       val timerFactory: (Date, () -> Unit) -> ScheduledRunner) {

    var periodChangeListener: (() -> Unit)? = null;

    init {
        scheduleTimerToNotifyWhenPeriodChanges()
    }

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        val startOfNextPeriod = startOfNextPeriod()
        // Schedules the next firing before invoking the listener, so the chain continues at every
        // period boundary. If no listener has been set yet, the call is skipped.
        timerFactory.invoke(startOfNextPeriod) {
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    private fun startOfNextPeriod(): Date {
        val calendar = GregorianCalendar()
        calendar.setTime(clock.currentDate)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // Setting MONTH one past its current value relies on the lenient calendar: in December,
        // month 12 rolls into January of the next year. The result is midnight on the first day of
        // the following month.
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH)+1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        return calendar.time
    }

    private fun checkedPersistedValues(): MutableMap<String, Any> {
        val values = meterDataStore.get(PERSISTED_KEY) ?: mutableMapOf()
        val persistedMonth = (values[CALENDAR_PERIOD] as Long?)?.let { Date(it) }

        fun isSamePeriod(date: Date?): Boolean {
            date ?: return false

            val dateCalendar = GregorianCalendar()
            dateCalendar.setTime(date)
            val currentCalendar = GregorianCalendar()
            currentCalendar.setTime(clock.currentDate)

            return ((currentCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR))
                    && (currentCalendar.get(Calendar.MONTH) == dateCalendar.get(Calendar.MONTH)))
        }

        // A missing timestamp also counts as a different period, so a store that was never stamped
        // is written back as empty.
        val freshValues = if (isSamePeriod(persistedMonth)) {
            values.toMutableMap()
        } else {
            // a new period has started, so the stored values are cleared
            val emptyValues = mutableMapOf<String, Any>()
            meterDataStore.set(PERSISTED_KEY, emptyValues)
            emptyValues
        }

        return freshValues
    }

    fun debug_resetMeter() {
        meterDataStore.set(PERSISTED_KEY, mutableMapOf())
    }

    val areAllFreeArticlesUsed: Boolean
        get() {
            return numberOfRemainingFreeArticles() == 0
        }

    val freeArticlesPerPeriod: Int
        get() {
            return meterConfig.freeArticlesPerPeriod
        }

    val remainingFreeArticlesStateText: String
        get() {
            val count = numberOfRemainingFreeArticles()
            return meterConfig.freeArticlesFormatString.formattedForCount(count)
        }

    val getAccessText: String?
            get() {
                return meterConfig.getAccessString
            }

    private fun uuidsWithAccess(): List<UUID> {
        val persistedValues = checkedPersistedValues()
        val items = persistedValues[USED_UUIDS] as Array<String>? ?: arrayOf()
        val result = mutableListOf<UUID>()
        for (item in items) {
            val uuid = UUID.fromString(item)
            if (uuid != null) {
                result.add(uuid)
            }
        }
        return result
    }

    fun hasAccessTo(articleUUID: UUID): Boolean {
        return uuidsWithAccess().contains(articleUUID)
    }

    fun numberOfRemainingFreeArticles(): Int {
        // Clamped at zero: with 5 free articles per period, 3 used leaves 2, while 7 used gives 0
        // rather than -2.
        return max(0, meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles())
    }

    fun numberOfUsedFreeArticles(): Int {
        return uuidsWithAccess().size
    }

    fun useFreeArticle(articleUUID: UUID) {
        // Returns without storing when the quota is full. Otherwise it appends the UUID string and
        // stamps the current time, so later reads this month keep the list.
        if (areAllFreeArticlesUsed) {
            return
        }
        val persistedValues = checkedPersistedValues()
        val items = persistedValues[USED_UUIDS] as Array<String>? ?: arrayOf()
        persistedValues[USED_UUIDS] = items.plusElement(articleUUID.toString())
        persistedValues[CALENDAR_PERIOD] = clock.currentDate.time
        meterDataStore.set(PERSISTED_KEY, persistedValues)
    }

    companion object {
        const val PERSISTED_KEY = "RichieNewsPaywall"
        const val USED_UUIDS = "UsedUUIDs"
        const val CALENDAR_PERIOD = "CalendarPeriod"
    }
}
