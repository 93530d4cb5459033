package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Caches one US-locale formatter per pattern string, so the same instance is returned for equal
 * patterns. A formatter isn't safe for two threads at once: callers parse with it while holding
 * its lock.
 */
object DateFormatProvider {
    private val formatters = mutableMapOf<String, SimpleDateFormat>()

    @Synchronized
    fun dateFormat(dateFormatString: String): SimpleDateFormat {
        return formatters.getOrPut(dateFormatString) {
            SimpleDateFormat(dateFormatString, Locale.US)
        }
    }
}
