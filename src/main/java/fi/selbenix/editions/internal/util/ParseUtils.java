package fi.selbenix.editions.internal.util;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.Log;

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
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        reader.skipValue();
        return defaultValue;
    }

    /**
     * Maps the JSON onto a new instance of type; returns null when the JSON doesn't parse.
     */
    public static <T> T parseFromJSON(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
    }
}
