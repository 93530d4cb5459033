/*
 * Tests an analytics uploader against a local HTTP server that hands out numbered tokens on
 * /token, and that un-gzips and records each /events body before answering with a status the test
 * can change. Set-up adds one event before start(), opens an inventory session, and waits until
 * the store holds a user token. It then adds a second event and ends the session, so every test
 * begins with three stored events. Each test then calls pause() or invalidate() and runs the main
 * looper until the recorded uploads and the EVENTS row count reach the expected state.
 */
package fi.selbenix.ads;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.DatabaseUtils;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsUploaderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Single-thread executor given to the uploader as its background executor; its tasks run in
     * order, so waiting on an empty task also waits for all work queued before it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Written by the server's handler thread and read by the test thread, hence the copy-on-write
     * list.
     */
    private final List<JSONObject> uploads = new CopyOnWriteArrayList<>();
    /**
     * Counts token requests; the nth request is answered with token "t" + n, so the first is "t1"
     * and a refetch gives "t2".
     */
    private final AtomicInteger tokens = new AtomicInteger();
    /**
     * Volatile because a test writes it while the server thread reads it when answering /events.
     */
    private volatile int uploadStatus = 200;
    private LocalHttpServer server;
    private AnalyticsUploader uploader;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer()
                .on("/token", exchange -> LocalHttpServer.respond(exchange, 200, "{\"token\":\"t" + tokens.incrementAndGet() + "\"}"))
                .on("/events", exchange -> {
                    // Bodies arrive gzip-compressed; any failure to decompress or parse is
                    // rethrown as an IOException before a response is sent.
                    try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                        uploads.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
                    } catch (Exception e) {
                        throw new java.io.IOException(e);
                    }
                    LocalHttpServer.respond(exchange, uploadStatus, "");
                });
        URLDownloadQueue queue = new URLDownloadQueue("analytics", context);
        AnalyticsUserTokenDownloader tokenDownloader = new AnalyticsUserTokenDownloader(server.url("/token").toString(), queue);
        // Fixed session id and a clock at 5,000 ms make the session event predictable: the test
        // expects its "end" as 5, so 5,000 ms is reported as 5.
        AdInventoryAnalytics inventory = new AdInventoryAnalytics(() -> "session-1", () -> new Date(5_000));
        uploader = new AnalyticsUploader("app", tokenDownloader, UiThreadExecutor.INSTANCE, background,
                server.url("/events").toString(), queue, new EventStorePlugin[]{inventory});

        // Added before start(), with timestamp 1; the tests still expect it first in the upload.
        uploader.addAnalyticsEvent(Event.createEventWithTimestamp("[\"early\"]", null, 1));
        inventory.startSession();
        inventory.logAdDisplayOpportunityEvent("slot1");
        uploader.start(context);
        // Waits up to 20 s for the background start to create the store and receive token t1; the
        // "late" event and the session end come only after that.
        MainLooper.runUntil(() -> uploader.getEventStore() != null && uploader.getEventStore().mUserToken != null, 20000);
        uploader.addAnalyticsEvent(Event.createEventWithTimestamp("[\"late\"]", "{\"a\":1}", 2));
        // Ending the session passes it through the plugin into the store as the third event.
        inventory.endSession();
    }

    @After
    public void tearDown() {
        server.close();
        background.shutdownNow();
    }

    private long storedEvents() {
        return DatabaseUtils.queryNumEntries(uploader.getEventStore().getDatabase(), "EVENTS");
    }

    /**
     * Polls until one upload is recorded and the table is empty, meaning the events were deleted
     * after the 200 answer.
     */
    @Test
    public void uploadsConsolidatedEventsWithTheTokenAndDeletesThem() throws Exception {
        uploader.pause();
        MainLooper.runUntil(() -> uploads.size() == 1 && storedEvents() == 0, 20000);

        JSONArray events = uploads.get(0).getJSONArray("events");
        // Expected order: "early", then "late" (parameters {"a":1}), then the inventory session.
        assertEquals(3, events.length());
        assertEquals("[\"early\"]", events.getJSONObject(0).getJSONArray("name").toString());
        assertEquals(1, events.getJSONObject(1).getJSONObject("parameters").getInt("a"));
        JSONObject session = events.getJSONObject(2);
        assertEquals("[\"fi.selbenix.adinventory\"]", session.getJSONArray("name").toString());
        JSONObject parameters = session.getJSONObject("parameters");
        assertEquals("session-1", parameters.getString("sessionIdentifier"));
        assertEquals(5, parameters.getLong("end"));
        assertEquals("displayOpportunity", parameters.getJSONArray("adInventoryEvents").getJSONObject(0).getString("type"));
        // Every event, including the one added before any token existed, carries token t1.
        for (int i = 0; i < events.length(); i++) {
            assertEquals("t1", events.getJSONObject(i).getString("richieUserToken"));
        }
    }

    @Test
    public void unauthorizedClearsTheStoreAndFetchesANewToken() {
        uploadStatus = 401;
        uploader.pause();
        // A 401 answer is followed by a second token request; waits until the store holds t2.
        MainLooper.runUntil(() -> tokens.get() == 2 && "t2".equals(uploader.getEventStore().mUserToken), 20000);
        assertEquals(0, storedEvents());
    }

    @Test
    public void serverErrorKeepsTheEvents() throws Exception {
        uploadStatus = 503;
        uploader.pause();
        MainLooper.runUntil(() -> uploads.size() == 1, 20000);
        // Gives the answer time to arrive, then waits for the background work queued until then.
        long until = System.currentTimeMillis() + 1000;
        // Lets a second of wall time pass while still running the main looper, so the 503 answer
        // can be handled.
        MainLooper.runUntil(() -> System.currentTimeMillis() > until, 20000);
        background.submit(() -> null).get();
        assertEquals(3, storedEvents());
    }

    @Test
    public void invalidateUploadsTheBatchOnceAndNeedsNoStore() throws Exception {
        uploader.invalidate();
        // Uses >= so that a repeated upload still ends the wait and is then caught by the count
        // check below.
        MainLooper.runUntil(() -> uploads.size() >= 1 && storedEvents() == 0, 20000);
        long until = System.currentTimeMillis() + 1000;
        // Waits one more second so that any duplicate upload would have arrived before the count
        // is checked.
        MainLooper.runUntil(() -> System.currentTimeMillis() > until, 20000);
        assertEquals(1, uploads.size());
        assertEquals(3, uploads.get(0).getJSONArray("events").length());

        // An uploader whose background start has not made the store yet.
        new AnalyticsUploader("app", null, UiThreadExecutor.INSTANCE, background, server.url("/events").toString(),
                new URLDownloadQueue("analytics", context), new EventStorePlugin[0]).invalidate();
    }
}
