/*
 * Checks that starting the library sends a launch event and a first-launch event, that the session
 * event needing consent stays unsent, and that trimming UI memory uploads the queued ad analytics
 * events and empties their local table. Every wait polls the helper received through
 * MainLooper.runUntil, so each assertion runs only after its request has been recorded. The
 * content server is stopped in finally, whether the test passes or fails.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.AnalyticsResponder;
import contentserver.ContentServer;
import fi.selbenix.ads.AnalyticsEventDatabaseHelper;
import fi.selbenix.testing.MainLooper;

/**
 * The start's analytics: the app config's HTTP analytics reach their URLs with the bodies rendered
 * from their templates (as far as the privacy consent allows), and the ad analytics events are
 * uploaded to the stand-in ad server and then removed when the app goes to the background.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAnalyticsTest {

    /**
     * Returns the first recorded request whose path matches exactly, or null while none has come;
     * the polling loops keep waiting on that null.
     */
    private static AnalyticsResponder.Received received(String path) {
        return AnalyticsResponder.RECEIVED.stream().filter(r -> r.path.equals(path)).findFirst().orElse(null);
    }

    @Test
    public void launchEventsAreSentAndAdEventsUploaded() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            StartChainTest.startLibrary();
            Application app = RuntimeEnvironment.getApplication();
            // Both requests are awaited in one condition because each is sent on its own and
            // either may come first; the second argument bounds the wait.
            MainLooper.runUntil(() -> received("/analytics/events") != null && received("/analytics/first-launch") != null, 30_000);
            AnalyticsResponder.Received launch = received("/analytics/events");
            JSONObject body = new JSONObject(launch.body);
            assertEquals("launch", body.getString("event"));
            assertEquals(app.getPackageName(), body.getString("app"));
            assertEquals("Android", body.getString("platform"));
            assertFalse(body.getBoolean("signed_in"));
            // The first-launch body is form encoded, so the app field may come first (followed by
            // &) or later (preceded by &). The body is also the assertion message, so a failure
            // shows what arrived.
            assertTrue(received("/analytics/first-launch").body, received("/analytics/first-launch").body
                    .startsWith("app=" + app.getPackageName() + "&") || received("/analytics/first-launch").body
                    .contains("&app=" + app.getPackageName()));
            // No privacy consent is given here: the session event that needs it is not sent.
            assertNull(received("/analytics/sessions"));

            // Going to the background (Android trims the hidden UI's memory) uploads the ad events.
            app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
            MainLooper.runUntil(() -> received("/analytics-upload/v2/events") != null, 30_000);
            JSONArray events = new JSONObject(received("/analytics-upload/v2/events").body).getJSONArray("events");
            assertTrue(events.length() > 0);
            // Only the first event's token is checked, which is why at least one event is required
            // just above.
            String token = events.getJSONObject(0).getString("richieUserToken");
            assertFalse(token.isEmpty());
            // Opens the store the ad events are kept in, by the default file name for the app's
            // store name, so the test can count the rows of its EVENTS table.
            SQLiteDatabase store = new AnalyticsEventDatabaseHelper(app,
                    AnalyticsEventDatabaseHelper.getDefaultFilenameProvider("keskisuomalainen-areader")).getReadableDatabase();
            // Polls instead of asserting at once, since the rows may be removed some time after
            // the upload; the wait ends when the table has no rows.
            MainLooper.runUntil(() -> DatabaseUtils.queryNumEntries(store, "EVENTS") == 0, 30_000);
        } finally {
            server.stop();
        }
    }
}
