/*
 * Tests the update paths of EditionsListProvider against a local server. The server serves a full
 * issue list with ETag "e1", a 304 when that ETag is sent back, or a diff chosen by the hash it
 * starts from. After each update, catalogUuids reloads an IssueCatalog from the same app storage
 * to see what the provider wrote. The tests cover the first full download, applying a diff whose
 * base hash matches the stored one, falling back to the full list when it does not, and the
 * not-modified case.
 */
package fi.selbenix.editions.internal.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;

import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EditionsListProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both stores write into this one preferences file, which keeps the ETag and list-hash state
     * between updates.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("editions-test", 0);
    private final IssuesHashStore hashStore = new IssuesHashStore(prefs);
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    private final UUID c = UUID.randomUUID();
    /**
     * Diff bodies keyed by the hash each diff starts from, as read from the last segment of the
     * request path.
     */
    private final Map<String, String> diffs = new HashMap<>();
    /** The full list the server answers with; a request sending its ETag back gets 304. */
    private volatile String fullHash = "h1";
    /**
     * volatile so the server handler sees a new list set by the test.
     */
    private volatile List<UUID> fullIssues = Arrays.asList(a, b);
    private LocalHttpServer server;
    private EditionsListProvider provider;
    private IssueCatalog catalog;

    @Before
    public void setUp() throws IOException {
        // The issue parser asks for the device's variants, which need the texture size that EGL
        // would give; Robolectric has no EGL.
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
        // The handler is registered under /org1.json; diff requests are paths below it that
        // contain /diff/. The checks run in order: a diff path first, then a matching
        // If-None-Match, then the full list. With fullHash null, the full body has no issues_hash
        // field.
        server = new LocalHttpServer().on("/org1.json", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("/diff/")) {
                // The hash after the last slash picks the diff body; diffs are answered with ETag
                // "e2".
                send(exchange, 200, diffs.get(path.substring(path.lastIndexOf('/') + 1)), "\"e2\"");
            } else if ("\"e1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, "", "\"e1\"");
            } else {
                String hash = fullHash == null ? "" : "\"issues_hash\":\"" + fullHash + "\",";
                String issues = fullIssues.stream().map(this::issue).collect(Collectors.joining(","));
                send(exchange, 200, "{" + hash + "\"issues\":[" + issues + "]}", "\"e1\"");
            }
        });
        // The feed URL is a template whose {{org}} part is filled with each org id; with only org1
        // this gives /org1.json.
        provider = new EditionsListProvider(context, server.url("/{{org}}.json").toString(), Arrays.asList("org1"),
                new URLDownloadQueue("test", context), new IssuesEtagStore(prefs), hashStore,
                Executors.newSingleThreadExecutor(), () -> StorageOption.INTERNAL);
        catalog = new IssueCatalog(new AllIssuesLoader(context, UiThreadExecutor.INSTANCE,
                Executors.newSingleThreadExecutor(), () -> StorageOption.INTERNAL, () -> Unit.INSTANCE));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String issue(UUID id) {
        return "{\"guid\":\"" + id + "\",\"name\":\"n\",\"product_tag\":\"p\",\"product_name\":\"P\","
                + "\"published_at\":\"2021-01-01T00:00:00+0000\","
                + "\"master_cover\":{\"url\":\"https://covers.example/" + id + ".jpg\",\"width\":10,\"height\":20}}";
    }

    private static void send(HttpExchange exchange, int status, String body, String etag) throws IOException {
        exchange.getResponseHeaders().add("ETag", etag);
        LocalHttpServer.respond(exchange, status, body);
    }

    /**
     * Waits for the update promise and returns whether the list changed. An error is rethrown as
     * an AssertionError, so the test fails with it as the cause.
     */
    private boolean update() {
        Object[] result = new Object[1];
        provider.update().subscribe((updated, error) -> result[0] = updated != null ? updated : error);
        MainLooper.runUntil(() -> result[0] != null, 20000);
        if (result[0] instanceof Throwable) {
            throw new AssertionError(result[0]);
        }
        return (Boolean) result[0];
    }

    /**
     * Runs updateIssues on the catalog and waits for a successful load, then reads the uuids in
     * catalog order.
     */
    private List<UUID> catalogUuids() {
        boolean[] loaded = new boolean[1];
        catalog.updateIssues(ok -> {
            loaded[0] = ok;
            return Unit.INSTANCE;
        });
        MainLooper.runUntil(() -> loaded[0], 20000);
        return Arrays.asList(catalog.allIssueUuids());
    }

    @Test
    public void appliesTheDiffAgainstTheStoredHashToTheCatalog() throws IOException {
        // The first update has no stored hash, so it takes the full list a, b and stores h1.
        assertEquals(true, update());
        assertEquals(Arrays.asList(a, b), catalogUuids());

        // A diff based on h1 that removes b at index 1 and then inserts c at index 0. Applied to
        // a, b this gives a, then c, a. The stored hash moves to h2, which is read back under the
        // feed id derived from the feed URL.
        diffs.put("h1", "{\"issues_hash\":\"h2\",\"previous_issues_hash\":\"h1\",\"issues_diff\":["
                + "{\"guid\":\"" + b + "\",\"index\":1,\"op\":\"remove\"},"
                + "{\"guid\":\"" + c + "\",\"index\":0,\"op\":\"add\",\"issue\":" + issue(c) + "}]}");
        assertEquals(true, update());
        assertEquals(Arrays.asList(c, a), catalogUuids());
        assertEquals("h2", hashStore.issuesHashForFeedId(EditionsListProviderKt.urlToId(server.url("/org1.json").toString())));
    }

    @Test
    public void aDiffForAnotherCatalogStateFallsBackToTheFullList() {
        assertEquals(true, update());
        // This diff claims base h0, which does not match the stored h1, so it is not applied. The
        // provider falls back to the full list, which is now just b with hash h4.
        diffs.put("h1", "{\"issues_hash\":\"h3\",\"previous_issues_hash\":\"h0\",\"issues_diff\":["
                + "{\"guid\":\"" + a + "\",\"index\":0,\"op\":\"remove\"}]}");
        fullHash = "h4";
        fullIssues = Arrays.asList(b);

        assertEquals(true, update());
        assertEquals(Arrays.asList(b), catalogUuids());
        // The fallback request is the plain list without If-None-Match, so the stored ETag cannot
        // turn it into a 304.
        HttpExchange last = server.requests.get(server.requests.size() - 1);
        assertEquals("/org1.json", last.getRequestURI().getPath());
        assertNull(last.getRequestHeaders().getFirst("If-None-Match"));
    }

    @Test
    public void anUnchangedListIsAnsweredNotModifiedForItsEtag() {
        // With no issues_hash in the list, the second update sends the stored ETag e1 and gets
        // 304. It reports no change, and the catalog keeps a, b.
        fullHash = null;
        assertEquals(true, update());
        assertEquals(false, update());
        HttpExchange last = server.requests.get(server.requests.size() - 1);
        assertEquals("\"e1\"", last.getRequestHeaders().getFirst("If-None-Match"));
        assertEquals(Arrays.asList(a, b), catalogUuids());
    }
}
