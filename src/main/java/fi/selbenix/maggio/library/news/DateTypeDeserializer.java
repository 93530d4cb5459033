/*
 * Gson deserializer that turns a JSON string into a Date by trying RFC 822 style patterns first
 * and then a year-month-day pattern, returning null when none match. Each attempt fetches a
 * SimpleDateFormat for its pattern from DateFormatProvider and parses while holding that
 * formatter's lock, so a formatter shared between threads is used by one thread at a time.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTypeDeserializer implements JsonDeserializer<Date> {
    /**
     * A ParseException is reported as null, so callers can chain fallback patterns with null
     * checks.
     */
    private Date parse(String format, String text) {
        SimpleDateFormat dateFormat = DateFormatProvider.INSTANCE.dateFormat(format);

        try {
            synchronized (dateFormat) {
                return dateFormat.parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    private Date parseISO8601DateOnlyDate(String string) {
        return parse("yyyy-MM-dd", string);
    }

    private Date parseRFC822Date(String string) {
        Date date = null;

        // A comma marks a leading weekday name. Each branch tries its patterns in order: with
        // seconds and zone, without seconds, then both again without the zone, and it stops at the
        // first non-null result.
        if (string.contains(",")) {
            date = parse("EEE, d MMM y HH:mm:ss zzz", string);
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm zzz", string);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm:ss", string);
            }
            if (date == null) {
                date = parse("EEE, d MMM y HH:mm", string);
            }
        } else {
            date = parse("d MMM y HH:mm:ss zzz", string);
            if (date == null) {
                date = parse("d MMM y HH:mm zzz", string);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm:ss", string);
            }
            if (date == null) {
                date = parse("d MMM y HH:mm", string);
            }
        }
        return date;
    }

    @Override
    public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) throws JsonParseException {
        String string = jsonElement.getAsString();

        // The RFC 822 patterns run first, so a plain yyyy-MM-dd value only succeeds in the
        // fallback below.
        Date date = parseRFC822Date(string);

        if (date == null) {
            date = parseISO8601DateOnlyDate(string);
        }

        return date;
    }
}
