package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Caches one US-locale formatter per pattern string, so the same instance is returned for equal
 * patterns.
 */
object DateFormatProvider {
    private val formatters = mutableMapOf<String, SimpleDateFormat>()

    fun dateFormat(dateFormatString: String): SimpleDateFormat {
        return formatters.getOrPut(dateFormatString) {
            SimpleDateFormat(dateFormatString, Locale.US)
        }
    }
}
