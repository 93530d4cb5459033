/*
 * Persists analytics events in a local SQLite database, stamps each with a per-user token and
 * turns batches of them into JSON for upload. Database work runs on the background executor,
 * listener callbacks are posted to the main executor, and the assertions enforce which thread each
 * method may be called from. The token is kept both in the TOKENSTORE table and in mUserToken.
 * Events stored before a token exists get a null TOKEN, which saveUserToken fills in later. A
 * caller reads a batch with getEvents, uploads it, then passes its highestEventNumber to
 * deleteEvents to drop every row up to that number.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * Key under which each uploaded event carries its database _id; getEvents reads it from the
     * last event of a batch to find the batch's highest row number.
     */
    public final static String EVENT_NUMBER_KEY = "eventNumber";

    /**
     * Sentinel for "no row": it is the highestEventNumber of an empty or failed batch, and it
     * matches the -1 that SQLiteDatabase.insert returns when an insert fails.
     */
    public final static int NO_EVENTS = -1;

    /**
     * Maximum number of rows that createEvents reads into one upload batch.
     */
    public final static int EVENT_LIMIT = 500;

    public final AnalyticsEventDatabaseHelper mDatabaseHelper;

    @NonNull
    public SQLiteDatabase mDatabase;

    @Nullable
    public String mUserToken;

    @NonNull
    public final Executor mMainExecutor;

    @NonNull
    public final Executor mBackgroundExecutor;

    @NonNull
    public final String mRichieAppIdentifier;

    @NonNull
    public final String mClientIdentifier;

    @NonNull
    public final String mClientVersionName;

    @NonNull
    public final String mClientVersionNumber;

    @NonNull
    public final IAnalyticsUserTokenDownloader mUserTokenDownloader;

    /**
     * Listeners waiting for a token download, touched only from main-executor tasks; being a
     * HashSet, a listener registered twice is notified once, and the set is emptied after each
     * notification.
     */
    public final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();

    public interface CompletionListener {
        void onComplete();
    }

    /**
     * Batch handed to EventsResultListener: events is an object holding an events array, or null
     * when no token was stored or building the JSON failed; highestEventNumber is the _id of the
     * last event, or NO_EVENTS.
     */
    public static class EventsResult {
        @Nullable
        public final JSONObject events;

        public final long highestEventNumber;

        public EventsResult(@Nullable JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    public interface EventsResultListener {
        void onResult(EventsResult result);
    }

    /**
     * Must run off the main thread because it opens the database and may read the token from it.
     * It registers itself as the downloader's token listener, so every download ends in
     * onReceivedToken or onFailedTokenDownload here. It throws IllegalStateException if the
     * package information cannot be read.
     */
    public AnalyticsEventStore(@NonNull Context context, @NonNull final Executor mainExecutor, @NonNull final Executor backgroundExecutor, @NonNull final String richieApplicationIdentifier, @NonNull final IAnalyticsUserTokenDownloader userTokenDownloader) {

        Assertions.assertNotMainThread();

        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieApplicationIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieApplicationIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        mUserTokenDownloader.setTokenListener(this);

        // Read the client package information
        try {
            final PackageManager packageManager = context.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception e) {
            Log.error("Could not get package information!");
            throw new IllegalStateException(e);
        }

        // Try to get the token from the database, fetch a new one if it's not available.
        mUserToken = getUserTokenFromDatabase();
        // Without a stored token a download starts at once; events logged meanwhile are stored
        // with a null token.
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    /**
     * TimeZone.getOffset gives milliseconds, including daylight saving, at the current instant, so
     * UTC+2 yields 7200000 ms and therefore 7200.
     */
    public static int getTimeZoneOffset() {
        // Return in seconds
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    private void setUserToken(@Nullable String token) {
        Assertions.assertNotMainThread();
        mUserToken = token;
    }

    @Nullable
    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    @Nullable
    private String getUserTokenFromDatabase() {

        String token = null;

        // saveUserToken deletes all rows before inserting its single row, so the first row is the
        // current token.
        final Cursor userCursor = mDatabase.query("TOKENSTORE", null, null, null, null, null, null, "1");

        if (userCursor.moveToFirst()) {
            token = userCursor.getString(userCursor.getColumnIndex("TOKEN"));
        }

        userCursor.close();

        return token;
    }

    @Override
    public void addEvent(@NonNull Event event) {

        Assertions.assertNotMainThread();

        Log.debug("Event: " + event);

        final ContentValues values = new ContentValues();

        values.put("NAME", event.nameJSON);
        values.put("PARAMETERS", event.parametersJSON);
        values.put("DATE", event.timestamp);
        // May be null before the first token arrives; saveUserToken later fills in such rows.
        values.put("TOKEN", getUserToken());

        if (mDatabase.insert("EVENTS", null, values) == NO_EVENTS) {
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event: " + event);
        }
    }

    public void addEventInBackground(@NonNull final Event event) {
        // Called on the main thread; the insert itself runs on the background executor, which
        // satisfies addEvent's off-main-thread assertion.
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    public void clearEventStore(@Nullable final CompletionListener listener) {

        Assertions.assertMainThread();

        // The cached token is cleared first, so events added after the reset are stored with a
        // null token until a new one is saved. The listener runs on the main executor only after
        // the database has been recreated.
        mBackgroundExecutor.execute(() -> {
            setUserToken(null);
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (null != listener) {
                mMainExecutor.execute(listener::onComplete);
            }
        });
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    public void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    /**
     * Removes every row whose _id is less than or equal to highestEventNumber. A batch whose
     * highest number is 512 therefore deletes all rows numbered 512 or lower, including any that
     * createEvents skipped.
     */
    public void deleteEvents(final long highestEventNumber) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {

            final int deletedRows = mDatabase.delete("EVENTS", "_id<= ?", new String[]{"" + highestEventNumber});
            Log.debug("Deleted row count: " + deletedRows);
            // Try to reclaim some space
            mDatabase.execSQL("VACUUM");

            Log.debug("Database cleanup done.");
        });
    }

    @Override
    public void execute(AsyncDatabaseRunnable runnable) {
        // The lambda reads mDatabase when it runs on the background executor, so it uses whichever
        // database is current at that moment.
        mBackgroundExecutor.execute(() -> runnable.run(mDatabase));
    }

    @VisibleForTesting
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    private void fetchUserToken() {
        // The download is started on the main executor; its result comes back through this
        // object's TokenListener methods.
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    /**
     * Builds the batch on the background executor and posts exactly one EventsResult to the main
     * executor on every path, including failures.
     */
    public void getEvents(@NonNull final EventsResultListener listener) {

        Assertions.assertMainThread();

        mBackgroundExecutor.execute(() -> {
            
            final String token = getUserToken();

            // No batch is built without a token, because getEventFromDatabase requires every row
            // to carry one; the listener receives NO_EVENTS instead.
            if (null == token) {
                postEventsResult(new EventsResult(null, NO_EVENTS), listener);
                RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
                return;
            }

            long highestId = NO_EVENTS;
            final JSONObject eventsContainer = new JSONObject();

            JSONObject jEvents = null;

            final JSONArray events = createEvents();

            try {
                long lastId = NO_EVENTS;

                // createEvents orders rows by _id ascending, so the last element holds the highest
                // number; for rows 40 to 45, lastId becomes 45.
                if (events.length() > 0) {
                    // Find the highest number to report it to server
                    final JSONObject jEvent = events.getJSONObject(events.length() - 1);
                    lastId = jEvent.getLong(EVENT_NUMBER_KEY);
                }

                eventsContainer.put("events", events);

                // The result fields are set only after every put has succeeded, so a JSONException
                // leaves the batch null with NO_EVENTS.
                jEvents = eventsContainer;
                highestId = lastId;

            } catch (JSONException e) {
                Log.error(e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
            }

            postEventsResult(new EventsResult(jEvents, highestId), listener);
        });
    }

    /**
     * Reads the token off the main thread and delivers it on the main executor. When none is
     * stored, the listener is queued and a download starts, and the listener is called later from
     * notifyTokenListeners.
     */
    public void getUserToken(@NonNull final IAnalyticsUserTokenDownloader.TokenListener listener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            final String token = getUserToken();
            mMainExecutor.execute(() -> {
                if (null != token) {
                    listener.onReceivedToken(token);
                } else {
                    mTokenListeners.add(listener);
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        });
    }

    /**
     * Runs on the main executor; a null token reports failure to every waiting listener.
     */
    private void notifyTokenListeners(@Nullable final String token) {
        for (IAnalyticsUserTokenDownloader.TokenListener listener : mTokenListeners) {
            if (null != token) {
                listener.onReceivedToken(token);
            } else {
                listener.onFailedTokenDownload();
            }
        }
        mTokenListeners.clear();
    }

    @Override
    public void onFailedTokenDownload() {
        // A failed download leaves the stored token unchanged and fails all waiting listeners.
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    @Override
    public void onReceivedToken(@NonNull final String token) {
        // mUserToken is set before listeners are notified on the main executor, so a listener that
        // then calls getUserToken finds a token.
        mBackgroundExecutor.execute(() -> {
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }

    private void postEventsResult(@NonNull final EventsResult toPost, @NonNull final EventsResultListener listener) {
        mMainExecutor.execute(() -> listener.onResult(toPost));
    }

    private void saveUserToken(@NonNull final String token) {

        Assertions.assertNotMainThread();

        // A second download result does not replace the first token, nor the events already
        // stamped with it.
        if (getUserToken() != null) {
            // Keep the token that is already set
            return;
        }

        // Deleting the old token, inserting the new one and stamping the null-token events run in
        // one transaction, so they apply together or not at all.
        mDatabase.beginTransaction();

        try {
            final ContentValues tokenValues = new ContentValues();
            tokenValues.put("TOKEN", token);

            // Remove the old token and add the new one
            mDatabase.delete("TOKENSTORE", null, null);
            mDatabase.insert("TOKENSTORE", null, tokenValues);

            // Update existing events
            final ContentValues values = new ContentValues();
            values.put("TOKEN", token);

            final int updatedRows = mDatabase.update("EVENTS", values, "TOKEN IS NULL", null);
            Log.debug("Updated row count: " + updatedRows);

            mDatabase.setTransactionSuccessful();

        } catch (Exception e) {
            Log.error(e);

            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        } finally {
            mDatabase.endTransaction();
            setUserToken(token);
        }
    }

    /**
     * Turns the cursor's current row into one upload event by adding client, app and time-zone
     * fields to the stored name, date and parameters. NAME must hold JSON array text and
     * PARAMETERS JSON object text; otherwise the JSONException is reported and null is returned,
     * so createEvents skips the row.
     */
    @Nullable
    private JSONObject getEventFromDatabase(@NonNull final Cursor cursor) {

        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final String name = cursor.getString(cursor.getColumnIndex("NAME"));
        final long date = cursor.getLong(cursor.getColumnIndex("DATE"));
        final String parametersJSON = cursor.getString(cursor.getColumnIndex("PARAMETERS"));
        final String token = cursor.getString(cursor.getColumnIndex("TOKEN"));

        Assertions.assertTrue(null != name);
        Assertions.assertTrue(null != token);

        final JSONObject event = new JSONObject();

        try {
            event.put("clientVersionName", mClientVersionName);
            event.put("clientVersionNumber", mClientVersionNumber);
            event.put("clientIdentifier", mClientIdentifier);
            event.put("clientTimeZoneOffset", getTimeZoneOffset());
            // clientUploadTimestamp is taken when the batch is built, while timestamp is the
            // stored event date.
            event.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            event.put("richieAppIdentifier", mRichieAppIdentifier);
            event.put("richieUserToken", token);
            event.put(EVENT_NUMBER_KEY, id);
            event.put("richieSDKVersion", "202104018");
            event.put("richieSDKPlatform", "android");
            event.put("timestamp", date);
            event.put("name", new JSONArray(name));

            // Include parameters only if we have them.
            if (parametersJSON != null) {
                event.put("parameters", new JSONObject(parametersJSON));
            }

            return event;
        } catch (final JSONException e) {
            Log.error(e);

            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return null;
        }
    }

    @NonNull
    private JSONArray createEvents() {

        // Read events from the database
        final Cursor eventsCursor = mDatabase.query("EVENTS", null, null, null, null, null, "_id", "" + EVENT_LIMIT);

        final JSONArray events = new JSONArray();

        if (eventsCursor.moveToFirst()) {
            while (!eventsCursor.isAfterLast()) {
                final JSONObject event = getEventFromDatabase(eventsCursor);
                if (event != null) {
                    events.put(event);
                }
                eventsCursor.moveToNext();
            }
        }
        eventsCursor.close();

        return events;
    }
}
