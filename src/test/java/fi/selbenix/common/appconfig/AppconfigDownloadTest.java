/*
 * Runs AppconfigDownload against a local server to check ETag revalidation and the early failure
 * without a network. The download helper turns the callback into an AtomicReference and polls
 * until a result arrives. Each AppconfigDownload gets a fresh URLDownloadQueue but the same
 * default preferences and the AppconfigHolder singleton. The If-None-Match header sent by the
 * second instance therefore comes from state kept across instances.
 */
package fi.selbenix.common.appconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import fi.selbenix.common.networking.EtagDownload;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppconfigDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private EtagDownload.Result download(AppconfigDownload download) {
        AtomicReference<EtagDownload.Result> result = new AtomicReference<>();
        // The callback is a Kotlin function type, so it has to return kotlin.Unit.INSTANCE.
        download.download(value -> {
            result.set(value);
            return kotlin.Unit.INSTANCE;
        });
        // Waits until the callback has set a result, giving up after 20000.
        MainLooper.runUntil(() -> result.get() != null, 20000);
        return result.get();
    }

    private AppconfigDownload appconfigDownload(LocalHttpServer server) throws Exception {
        URLDownloadQueue queue = new URLDownloadQueue("appconfig", context);
        return new AppconfigDownload(server.url("/appconfig.json"), queue.getUrlDownloadFactory(), queue,
                PreferenceManager.getDefaultSharedPreferences(context), new NetworkStateProvider(context));
    }

    @Test
    public void storesTheConfigAndRevalidatesWithItsEtag() throws Exception {
        // The holder gets the context before any download stores a config into it.
        AppconfigHolder.INSTANCE.configure(context);
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.on("/appconfig.json", exchange -> {
                // The ETag is a quoted string, and the header is matched with its quotes.
                if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    LocalHttpServer.respond(exchange, 304, "");
                } else {
                    exchange.getResponseHeaders().add("ETag", "\"v1\"");
                    LocalHttpServer.respond(exchange, 200, "{\"richie_app_id\": \"app-1\", \"dist_api_version\": 2,"
                            + " \"app_content_url\": \"https://content.example/\", \"app_content_compositions\": [],"
                            + " \"book_prefix_url\": \"https://content.example/books/\"}");
                }
            });

            assertEquals(EtagDownload.Result.SUCCESS, download(appconfigDownload(server)));
            assertNotNull(AppconfigHolder.INSTANCE.getAppconfig());
            // richie_app_id from the response body is what getRichieAppId returns.
            assertEquals("app-1", AppconfigHolder.INSTANCE.getAppconfig().getRichieAppId());

            // The second instance sends If-None-Match "v1" and gets 304, which maps to
            // NOT_MODIFIED; exactly two requests reached the server.
            assertEquals(EtagDownload.Result.NOT_MODIFIED, download(appconfigDownload(server)));
            assertEquals(2, server.requests.size());
        }
    }

    @Test
    public void failsAtOnceWithoutAConnection() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Robolectric shadow reports no active network.
        shadowOf(manager).setActiveNetworkInfo(null);
        try (LocalHttpServer server = new LocalHttpServer()) {
            assertEquals(EtagDownload.Result.FAILED, download(appconfigDownload(server)));
            // No request was made, so the connection check comes before anything is sent.
            assertEquals(0, server.requests.size());
        }
    }
}
