/*
 * Gson deserializer for Date that tries several timestamp layouts in turn.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DateParser : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        // Fraction digits past the third are dropped, so ".123456Z" becomes ".123Z" before
        // parsing.
        val dateAsString = json?.asString?.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        if (dateAsString != null) {
            val date: Date
            // Tries the seconds-only Z form first, then the zoned form, then the literal-Z form. A
            // ParseException from the last one propagates to Gson.
            date = try {
                booksJsonDateFormat.parse(dateAsString)
            } catch (parseException: ParseException) {
                try {
                    readingListDateFormat.parse(dateAsString)
                } catch (readingListParseException: ParseException) {
                    millisecondsWithZDateFormat.parse(dateAsString)
                }
            }
            return date
        }
        // Reached only when json itself is null.
        throw Exception("could not get date")
    }

    companion object {
        private val booksJsonDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        private val millisecondsWithZDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT)
        val readingListDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT)
    }
}
