/*
 * Immutable analytics event holding its name array and optional parameters object as serialized
 * JSON strings, plus a timestamp. One constructor parses a JSON object with a required "name"
 * array and an optional "parameters" object. The other takes strings that are already serialized,
 * as read back from a database. The static factories differ only in where the timestamp comes
 * from.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public Event(JSONObject event, long timestamp) throws JSONException {
        this.nameJSON = event.getJSONArray("name").toString();
        this.timestamp = timestamp;

        // A missing "parameters" key yields null. A present key whose value is not an object
        // throws JSONException, as does a missing or non-array "name".
        if (event.has("parameters")) {
            this.parametersJSON = event.getJSONObject("parameters").toString();
        } else {
            this.parametersJSON = null;
        }
    }

    public Event(String nameJSON, String parametersJSON, long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    public final String nameJSON;
    public final String parametersJSON;
    public final long timestamp;

    public static Event createEventWithCurrentTimestamp(JSONObject event) throws JSONException {
        long now = Helpers.getDateAsSeconds();
        return new Event(event, now);
    }

    public static Event createEventWithTimestamp(JSONObject event, long timestamp) throws JSONException {
        return new Event(event, timestamp);
    }

    public static Event createEventWithTimestamp(String nameJSON, String parametersJSON, long timestamp) {
        return new Event(nameJSON, parametersJSON, timestamp);
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("Event{");
        stringBuilder.append("name='").append(nameJSON).append('\'');
        stringBuilder.append(", parameters='").append(parametersJSON).append('\'');
        stringBuilder.append(", timestamp='").append(timestamp).append('}');

        return stringBuilder.toString();
    }
}
