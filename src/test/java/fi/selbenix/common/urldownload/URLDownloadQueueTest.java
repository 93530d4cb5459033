/*
 * Tests URLDownloadQueue against a local HTTP server. The shared run() helper attaches a listener,
 * queues the download and runs the main looper until completion is reported. The tests cover
 * in-memory and file bodies, request and response headers, a retry after a dropped connection,
 * redirects within a scheme and a refused scheme change, and cookies sent back by the same queue
 * and by a new queue of the same name.
 */
package fi.selbenix.common.urldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Context;

import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class URLDownloadQueueTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    /**
     * Named "test"; the cookie persistence test replaces it with a new queue of the same name.
     */
    private URLDownloadQueue queue;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpServer();
        queue = new URLDownloadQueue("test", context);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Holds the outcome; null means not yet finished, and volatile lets the polling loop see the
     * write whichever thread makes it.
     */
    private static class Result extends URLDownload.Listener {
        volatile Boolean success;

        @Override
        public void onCompletion(URLDownload download, boolean successful, Exception e) {
            success = successful;
        }
    }

    private Result run(URLDownload download) {
        Result result = new Result();
        download.setListener(result);
        queue.queueDownload(download);
        // Runs the main looper until completion is reported, for up to 20 s.
        MainLooper.runUntil(() -> result.success != null, 20000);
        return result;
    }

    @Test
    public void downloadsBodyToMemoryWithHeaders() throws Exception {
        server.on("/data", exchange -> {
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // Echoes the X-Test request header, so the body shows whether the header set on the
            // download was sent.
            LocalHttpServer.respond(exchange, 200, "hello " + exchange.getRequestHeaders().getFirst("X-Test"));
        });
        URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(server.url("/data"));
        download.setRequestHeader("X-Test", "world");

        assertTrue(run(download).success);
        assertEquals(200, download.getHttpStatusCode());
        assertEquals("hello world", download.getResponseAsUTF8String());
        assertEquals("\"v1\"", download.getEtag());
    }

    @Test
    public void writesBodyToFile() throws Exception {
        // 100,000 bytes of the pattern i mod 256 (the cast wraps 256 to 0), so any misplaced or
        // dropped chunk breaks the comparison.
        byte[] body = new byte[100_000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server.on("/file", exchange -> {
            // Sends the exact length up front, so the body goes out as a fixed-length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        File file = new File(context.getCacheDir(), "download.bin");

        URLDownload download = queue.getUrlDownloadFactory().downloadToFile(server.url("/file"), file);

        assertTrue(run(download).success);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void retriesAfterAConnectionFailure() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        server.on("/flaky", exchange -> {
            // The first call closes without answering, giving a connection failure; the second
            // answers, so a count of 2 shows exactly one retry.
            if (calls.incrementAndGet() == 1) {
                exchange.close();
            } else {
                LocalHttpServer.respond(exchange, 200, "second");
            }
        });
        URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(server.url("/flaky"));

        assertTrue(run(download).success);
        assertEquals(2, calls.get());
        assertEquals("second", download.getResponseAsUTF8String());
    }

    @Test
    public void followsRedirectsOnTheSameScheme() throws Exception {
        server.on("/old", exchange -> {
            // A relative Location, resolved against the same server and scheme.
            exchange.getResponseHeaders().add("Location", "/new");
            LocalHttpServer.respond(exchange, 302, "");
        });
        server.on("/new", exchange -> LocalHttpServer.respond(exchange, 200, "moved"));
        URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(server.url("/old"));

        assertTrue(run(download).success);
        assertEquals("moved", download.getResponseAsUTF8String());
    }

    @Test
    public void refusesARedirectThatChangesTheScheme() throws Exception {
        server.on("/ftp", exchange -> {
            // Redirects from http to ftp, which the queue must refuse.
            exchange.getResponseHeaders().add("Location", "ftp://127.0.0.1/file");
            LocalHttpServer.respond(exchange, 301, "");
        });
        URLDownload download = queue.getUrlDownloadFactory().downloadToMemory(server.url("/ftp"));
        // Zero retries make the refused redirect the final result.
        download.setMaxRetryCount(0);

        assertFalse(run(download).success);
    }

    @Test
    public void sendsBackCookiesThatTheServerSet() throws Exception {
        server.on("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
            LocalHttpServer.respond(exchange, 200, "ok");
        });
        server.on("/me", exchange -> LocalHttpServer.respond(exchange, 200,
                String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"))));

        assertTrue(run(queue.getUrlDownloadFactory().downloadToMemory(server.url("/login"))).success);
        URLDownload me = queue.getUrlDownloadFactory().downloadToMemory(server.url("/me"));
        assertTrue(run(me).success);
        // Only name=value is sent back; the Path attribute set by the server is not.
        assertEquals("session=abc", me.getResponseAsUTF8String());
    }

    @Test
    public void keepsEveryPersistentCookieAcrossARestart() throws Exception {
        server.on("/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/; Max-Age=3600");
            exchange.getResponseHeaders().add("Set-Cookie", "user=u1; Path=/; Max-Age=3600");
            LocalHttpServer.respond(exchange, 200, "ok");
        });
        server.on("/me", exchange -> LocalHttpServer.respond(exchange, 200,
                String.join(" ", new java.util.TreeSet<>(exchange.getRequestHeaders().get("Cookie")))));

        assertTrue(run(queue.getUrlDownloadFactory().downloadToMemory(server.url("/login"))).success);
        // A new queue reads the stored cookies, as the app does when it starts again.
        queue = new URLDownloadQueue("test", context);
        URLDownload me = queue.getUrlDownloadFactory().downloadToMemory(server.url("/me"));
        assertTrue(run(me).success);
        assertEquals("session=abc user=u1", me.getResponseAsUTF8String());
    }
}
