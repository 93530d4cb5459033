/*
 * Turns finished-request metrics into JSON analytics events, keeps them in a separate NETWORKEVENT
 * table and later moves them into the main event store. logNetworkEvent keeps only conditional
 * request headers and a few caching-related response headers, then wraps the parameters in an
 * Event stamped with the current time. Until onAnalyticsLoggerInitCompleted supplies the
 * EventStore, events wait in an in-memory list. After that, each insert runs as an EventStore
 * database task. onConsolidateEvents reads the table ordered by _id, hands each row to the store,
 * deletes the rows inside one transaction and then vacuums the database.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Log;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppdataNetworkingAnalytics implements EventStorePlugin {

    /**
     * Put into a one-element JSON array to form the event name, matching the "name" array that
     * Event reads.
     */
    public final String NETWORKING_EVENT_NAME = "appdatanetworking";

    public EventStore mEventStore;
    public ConnectivityManager mConnectivityManager;
    /**
     * Holds events logged before the store exists. Only onAnalyticsLoggerInitCompleted drains this
     * list.
     */
    public List<Event> mPendingEvents = new ArrayList<Event>();

    public AppdataNetworkingAnalytics(Context context) {
        mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Keeps only headers whose name starts with "if-" in any letter case, such as If-None-Match or
     * If-Modified-Since, under their original key. A null map or a null key contributes nothing.
     */
    public static Map<String, String> filterRequestHeaders(Map<String, String> requestHeaders) {
        Map<String, String> filteredHeaders = new HashMap<>();

        if (requestHeaders == null) {
            return filteredHeaders;
        }

        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (key.toLowerCase(Locale.US).startsWith("if-")) {
                filteredHeaders.put(key, entry.getValue());
            }
        }

        return filteredHeaders;
    }

    /**
     * Matching ignores case, but the stored key keeps its original spelling. For example, "ETag"
     * and "CF-Ray" pass while "Content-Type" is dropped. A null map gives an empty result.
     */
    public static Map<String, String> filterResponseHeaders(Map<String, String> responseHeaders) {
        Map<String, String> filteredHeaders = new HashMap<>();

        if (responseHeaders == null) {
            return filteredHeaders;
        }

        List<String> whitelistHeaders =
                Arrays.asList("cache-control", "etag", "expires", "last-modified");
        for (Map.Entry<String, String> entry : responseHeaders.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            key = key.toLowerCase(Locale.US);
            if (key.startsWith("cf-") || whitelistHeaders.contains(key)) {
                filteredHeaders.put(entry.getKey(), entry.getValue());
            }
        }

        return filteredHeaders;
    }

    /**
     * Reads one row by column name. NAME and PARAMETERS hold the JSON strings that addEvent wrote,
     * and DATE holds the event timestamp.
     */
    public static Event getNetworkEventFromDatabase(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("NAME"));
        long timestamp = cursor.getLong(cursor.getColumnIndex("DATE"));
        String parameters =
                cursor.getString(cursor.getColumnIndex("PARAMETERS"));

        return Event.createEventWithTimestamp(name, parameters, timestamp);
    }

    private void addEvent(final Event event) {
        if (mEventStore == null) {
            Log.debug("Event store has not yet been initialized.");
            mPendingEvents.add(event);
            return;
        }

        // The insert runs as a task on the event store, writing the Event's two JSON strings and
        // its timestamp.
        mEventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("NAME", event.nameJSON);
                contentValues.put("PARAMETERS", event.parametersJSON);
                contentValues.put("DATE", event.timestamp);
                database.insert("NETWORKEVENT", null, contentValues);
            }
        });
    }

    /**
     * True only when the active network is connected and of mobile type. No active network, a
     * disconnected one, or any other type gives false.
     */
    private boolean isOnlyCellularAvailable() {
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Rows come back sorted by _id, and an empty table gives an empty list. The cursor is closed
     * before the list is returned.
     */
    public static ArrayList<Event> loadNetworkEvents(SQLiteDatabase database) {
        Cursor eventCursor = database.query(
                "NETWORKEVENT",
                null,
                null,
                null,
                null,
                null,
                "_id",
                null);

        ArrayList<Event> events = new ArrayList<>();

        if (eventCursor.moveToFirst()) {
            while (!eventCursor.isAfterLast()) {
                Event event = getNetworkEventFromDatabase(eventCursor);
                events.add(event);
                eventCursor.moveToNext();
            }
        }

        eventCursor.close();

        return events;
    }

    public void logNetworkEvent(final URL url,
                                final String method,
                                final int responseCode,
                                final Map<String, String> requestHeaders,
                                final Map<String, String> responseHeaders,
                                final long millisecondsTaken,
                                final long bytesSent,
                                final long bytesRead) {
        /*
        Networking information sent with this analytics entry:
            - URL and methods
            - Request/response headers
            - Bytes sent/received
            - HTTP codes returned
            - Milliseconds taken
            - Whether only cellular network is available
        */

        JSONObject event = new JSONObject();
        JSONArray eventName = new JSONArray().put(NETWORKING_EVENT_NAME);

        JSONObject params = new JSONObject();
        try {
            params.put("url", url.toString());
            params.put("bytesSent", bytesSent);
            params.put("bytesReceived", bytesRead);
            params.put("millisecondsTaken", millisecondsTaken);
            params.put("responseCode", responseCode);
            params.put("method", method);
            // Sampled when the event is logged, not when the request was made.
            params.put("onlyCellularAvailable", isOnlyCellularAvailable());

            Map<String, String> filteredRequestHeaders = filterRequestHeaders(requestHeaders);
            // Header objects are added only when something survived filtering, so events without
            // such headers omit these keys entirely.
            if (!filteredRequestHeaders.isEmpty()) {
                params.put("requestHeaders", new JSONObject(filteredRequestHeaders));
            }

            Map<String, String> filteredResponseHeaders = filterResponseHeaders(responseHeaders);
            if (!filteredResponseHeaders.isEmpty()) {
                params.put("responseHeaders", new JSONObject(filteredResponseHeaders));
            }

            event.put("name", eventName);
            event.put("parameters", params);
        } catch (JSONException e) {
            // On a JSON error the event is skipped and nothing is stored.
            Log.error("Cannot create networking event event", e);
            return;
        }

        try {
            // The Event constructor reads "name" and "parameters" back out of the object built
            // above and keeps them as strings.
            Event networkEvent = Event.createEventWithCurrentTimestamp(event);
            addEvent(networkEvent);
        } catch (JSONException exception) {
            Log.error(exception);
        }
    }

    @Override
    public void onAnalyticsLoggerInitCompleted(EventStore eventStore) {
        mEventStore = eventStore;

        // mEventStore is already set here, so each pending event goes straight to the store rather
        // than back into this list. That is why clearing the list afterwards loses nothing.
        for (Event event : mPendingEvents) {
            addEvent(event);
        }

        mPendingEvents.clear();
    }

    @Override
    public void onConsolidateEvents(final EventStore eventStore) {
        eventStore.execute(new EventStore.AsyncDatabaseRunnable() {
            @Override
            public void run(SQLiteDatabase database) {
                // Load all network events
                ArrayList<Event> events = loadNetworkEvents(database);

                // The additions and the delete share one transaction. If anything throws, the
                // exception is logged and the transaction ends without being marked successful, so
                // the delete is not committed and the rows remain for a later consolidation.
                database.beginTransaction();
                try {
                    for (Event event : events) {
                        // Move the network event to main Event table as is.
                        eventStore.addEvent(event);
                    }

                    // Delete all the events
                    database.delete("NETWORKEVENT", null, null);

                    database.setTransactionSuccessful();
                } catch (Exception exception) {
                    Log.error(exception);
                } finally {
                    database.endTransaction();
                }

                // Runs after endTransaction because SQLite cannot VACUUM inside an open
                // transaction. It compacts the database file after the rows have been deleted.
                database.execSQL("VACUUM");
            }
        });
    }
}
