/*
 * Provides stateless static helpers around Gson. One reads a single value from a streaming
 * JsonReader and always moves past it. The other maps a whole JSON string onto a class.
 */
package fi.selbenix.editions.internal.util;

import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.BoundParameter;
import fi.selbenix.common.analytics.http.BoundParameterParser;

import java.io.IOException;

/**
 * Small helpers for reading JSON.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /**
     * Reads the next value as a string; a null or any other non-string value is skipped and gives
     * defaultValue.
     */
    public static String optString(JsonReader reader, String defaultValue) throws IOException {
        JsonToken token = reader.peek();
        // A NUMBER token is also accepted and returned as its text, so 42 becomes "42".
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        // skipValue consumes the whole value, including a nested object or array, so the reader
        // ends up at the next value on either path.
        reader.skipValue();
        return defaultValue;
    }

    /**
     * Maps the JSON onto a new instance of type; returns null when the JSON doesn't parse. The
     * app config's analytics bound parameters are read by their own parser.
     */
    public static <T> T parseFromJSON(String json, Class<T> type) {
        try {
            return new GsonBuilder().registerTypeAdapter(BoundParameter.class, new BoundParameterParser())
                    .create().fromJson(json, type);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }
}
