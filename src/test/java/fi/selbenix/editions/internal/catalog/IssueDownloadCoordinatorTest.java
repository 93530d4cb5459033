/*
 * Checks that IssueDownloadCoordinator runs downloads one at a time, forwards progress for the
 * active one, and moves on to the next queued issue when the active one is cancelled. setUp writes
 * a two-issue catalog file and loads it. It then configures the IssueDownloader singleton with
 * no-op collaborators and one LibraryIssue per edition, and points download-info lookups at a
 * local server that never answers. A started download therefore stays at its info request, which
 * keeps one download steadily active. Progress is injected by sending the downloader's local
 * broadcasts, and the listener records every callback as a string in events.
 */
package fi.selbenix.editions.internal.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.KovenantInitializer;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType;
import fi.selbenix.common.interfaces.Cancelable;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.testing.LocalHttpServer;
import fi.selbenix.testing.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IssueDownloadCoordinatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UUID a = UUID.randomUUID();
    private final UUID b = UUID.randomUUID();
    /**
     * A thread-safe list, so callbacks can add entries and the test can read them without extra
     * locking, whatever thread the callbacks run on.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private LocalHttpServer server;

    @SuppressWarnings("unchecked")
    private static <T> T noOp(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null);
    }

    /**
     * A minimal free issue entry for issues.json; only the guid varies between entries.
     */
    private String issue(UUID id) {
        return "{\"guid\":\"" + id + "\",\"name\":\"n\",\"product_tag\":\"p\",\"product_name\":\"P\",\"is_available_free\":true,"
                + "\"published_at\":\"2021-01-01T00:00:00+0000\",\"master_cover\":{\"url\":\"https://covers.example/c.jpg\"}}";
    }

    @Before
    public void setUp() throws Exception {
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096; // Robolectric has no EGL for the issue parser's variants
        KovenantInitializer.INSTANCE.configureKovenant();
        LocaleContextHolder.INSTANCE.configure(context, Locale.US);
        // Download-info requests get no answer, so a started download stays waiting for it.
        server = new LocalHttpServer().on("/info/", exchange -> { });
        // The catalog file must exist in the files directory before updateIssues loads it; a and b
        // are written in that order.
        Files.write(new File(context.getFilesDir(), "issues.json").toPath(),
                ("{\"issues\":[" + issue(a) + "," + issue(b) + "]}").getBytes(StandardCharsets.UTF_8));
        Executor executor = Executors.newSingleThreadExecutor();
        IssueCatalog catalog = new IssueCatalog(new AllIssuesLoader(context, UiThreadExecutor.INSTANCE, executor,
                () -> StorageOption.INTERNAL, () -> Unit.INSTANCE));
        boolean[] loaded = new boolean[1];
        // Loading is asynchronous, so the callback sets the flag and the main looper runs until it
        // is true, for up to 20 000 ms. A load that reports false keeps the loop waiting until the
        // limit.
        catalog.updateIssues(ok -> {
            loaded[0] = ok;
            return Unit.INSTANCE;
        });
        MainLooper.runUntil(() -> loaded[0], 20000);

        // The downloader is a shared singleton, so it is configured here with the catalog just
        // loaded and with a proxy for each collaborator.
        IssueDownloader.INSTANCE.configure(context, StorageOption.INTERNAL, catalog, noOp(IssueDownloader.ConfigProvider.class),
                noOp(IssueDownloader.EventListener.class), noOp(IssueDownloader.ErrorHandler.class),
                noOp(IssueDownloader.MaggioConfigurator.class));
        // The library issues the reader would create for the two editions.
        for (UUID id : new UUID[] {a, b}) {
            // Fills the downloader's issue map directly with one LibraryIssue per edition, each
            // under issues/<uuid> in the files directory, sharing the single-thread executor.
            IssueDownloader.INSTANCE.mIssues.put(id, new LibraryIssue(id.toString(), new File(context.getFilesDir(), "issues/" + id),
                    null, new Factory(null, null, null, executor), executor, null, false, false));
        }
        // Download info is requested from the local server's /info path, with a null JWT provider
        // and only the phone variant. The handler never responds, so each request stays open.
        DistDownloadInfoProviderHolder.INSTANCE.setDownloadInfoProvider(new DistDownloadInfoProvider(server.url("/info"),
                EditionsDownloadInfoUrlType.EDITIONS, new AppdataNetworking(context), null, null, null, new String[] {"phone"}));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Turns each callback into a string that includes the issue id, so tests can assert both the
     * order and the exact values. Progress prints percent as the float it receives.
     */
    private final IssueDownloadCoordinator.DownloadProgressListener listener = new IssueDownloadCoordinator.DownloadProgressListener() {
        @Override
        public void editionWillStartDownload(UUID issueId) {
            events.add("start " + issueId);
        }

        @Override
        public void editionDidDownload(UUID issueId) {
            events.add("done " + issueId);
        }

        @Override
        public void editionDidFailDownload(UUID issueId, Exception e) {
            events.add("fail " + issueId);
        }

        @Override
        public void editionDidFailDownloadWithNoEntitlements(UUID issueId) {
            events.add("no entitlements " + issueId);
        }

        @Override
        public void editionDownloadProgress(UUID issueId, float percent, long bytesReceived, long bytesTotal, boolean isPrepared) {
            events.add("progress " + issueId + " " + percent + " " + bytesReceived + "/" + bytesTotal);
        }
    };

    /**
     * True once the local server has seen the info request for that issue, at path
     * /info/<uuid>.json.
     */
    private boolean requested(UUID id) {
        return server.requests.stream().anyMatch(exchange -> exchange.getRequestURI().getPath().equals("/info/" + id + ".json"));
    }

    /**
     * Imitates the downloader's progress broadcast for an issue: percent as an int and byte counts
     * as floats, sent through LocalBroadcastManager so any registered receiver gets it.
     */
    private void progress(UUID id, int percent, float downloaded, float expected) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE)
                .putExtra(IssueDownloader.EXTRA_UUID, id.toString())
                .putExtra(IssueDownloader.EXTRA_PROGRESS, percent)
                .putExtra(IssueDownloader.EXTRA_PROGRESS_DOWNLOADED_BYTES, downloaded)
                .putExtra(IssueDownloader.EXTRA_PROGRESS_EXPECTED_BYTES, expected));
    }

    @Test
    public void downloadsOneIssueAtATimeAndStartsTheNextWhenOneIsCancelled() {
        IssueDownloadCoordinator coordinator = new IssueDownloadCoordinator(context);
        Cancelable first = coordinator.downloadIssue(a, listener);
        // Asking again for an issue that is already queued returns the same Cancelable instead of
        // queuing it twice; b is then queued behind a.
        assertSame(first, coordinator.downloadIssue(a, listener));
        Cancelable second = coordinator.downloadIssue(b, listener);
        // Waits until a is active and its info request has reached the server.
        MainLooper.runUntil(() -> events.contains("start " + a) && requested(a), 20000);

        // Two updates for a and one for b, which is only queued. Waiting for exactly three events
        // (start a plus two progress events) shows that the broadcast for b produced nothing.
        progress(a, 40, 1_000_000f, 2_500_000f);
        progress(a, 80, 2_000_000f, 2_600_000f);
        progress(b, 10, 1f, 10f);
        MainLooper.runUntil(() -> events.size() == 3, 20000);
        // Trace: percent 40 arrives as 0.4. The second update's total is still 2500000, not
        // 2600000, so the expected total first seen for the issue is kept.
        assertEquals("progress " + a + " 0.4 1000000/2500000", events.get(1));
        assertEquals("progress " + a + " 0.8 2000000/2500000", events.get(2));
        // One at a time: the info for b is not requested while a is active.
        assertFalse(requested(b));

        // Cancelling the active download frees the queue. b then starts and is requested, and a is
        // not reported as failed.
        first.cancel();
        assertTrue(first.isCanceled());
        MainLooper.runUntil(() -> events.contains("start " + b) && requested(b), 20000);
        assertFalse(events.contains("fail " + a));
        // Cancels b as well, so no download is left queued after the test.
        second.cancel();
    }
}
