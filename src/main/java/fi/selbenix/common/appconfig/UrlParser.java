/*
 * Gson deserializer that turns a JSON string into a java.net.URL, yielding null instead of
 * failing.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.net.URL;

public final class UrlParser implements JsonDeserializer<URL> {
    @Override
    public URL deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        String asString;
        URL url = null;
        // A null element or null text gives null without attempting a parse.
        if (jsonElement == null || (asString = jsonElement.getAsString()) == null) {
            return null;
        }
        try {
            url = new URL(asString);
        } catch (Exception e) {
            // A malformed URL is logged and null is returned, so the surrounding JSON still
            // deserializes.
            Log.error(e);
        }
        return url;
    }
}
