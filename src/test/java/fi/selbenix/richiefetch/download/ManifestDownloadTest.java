/*
 * Downloads a manifest and its files from a LocalHttpServer through a chain of downloaders. It
 * checks which files land in the target folder and how many requests reach the server. setUp
 * builds the chain once per test: a DeduplicationDownloader over a
 * DiskCheckingFileDownloadFactory, over a factory that downloads each file to partial/<hashId> and
 * then moves it into place. download drives one Download to success or failure on the main looper.
 * File-system work runs on a single background thread, and callbacks run on the main-thread queue.
 */
package fi.selbenix.richiefetch.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A manifest and its files from a local server, through the chain that Fetch builds: deduplication
 * by hash id, then a copy already on disk, then the network into a partial file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestDownloadTest {
    /**
     * a.txt and sub/b.txt share the hash h1 and the same 5-byte body. c.txt has the hash h2 and a
     * byte count filled in by String.format.
     */
    private static final String MANIFEST = "{\"files\":["
            + "{\"file\":\"a.txt\",\"bytes\":5,\"sha256\":\"h1\",\"encryption\":null},"
            + "{\"file\":\"sub/b.txt\",\"bytes\":5,\"sha256\":\"h1\",\"encryption\":null},"
            + "{\"file\":\"c.txt\",\"bytes\":%d,\"sha256\":\"h2\",\"encryption\":null}]}";

    /**
     * Response bodies keyed by request path. A test may change one before downloading.
     */
    private final Map<String, String> bodies = new HashMap<>();
    private final ExecutorService fileSystem = Executors.newSingleThreadExecutor();
    private final RunnableQueue callbacks = new RunnableHandlerQueue().newMainThreadQueue();
    private LocalHttpServer server;
    private File base;
    private ManifestRegistry registry;
    private FileDownloadFactory network;
    private DeduplicationDownloader deduplication;

    @Before
    public void setUp() throws Exception {
        // Unknown paths get a 404 with an empty body.
        server = new LocalHttpServer().on("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            LocalHttpServer.respond(exchange, body == null ? 404 : 200, body == null ? "" : body);
        });
        // The 3 matches the length of abc, so this manifest is correct.
        bodies.put("/pack/manifest.json", String.format(MANIFEST, 3));
        bodies.put("/pack/a.txt", "hello");
        bodies.put("/pack/sub/b.txt", "hello");
        bodies.put("/pack/c.txt", "abc");
        base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fetch");
        // mkdirs returns false if the folder is already there, so the assert also checks that each
        // test starts without it.
        assertTrue(base.mkdirs());
        // The registry keeps its records in Registry.store, with paths made by a
        // RelativePathFactory on base.
        registry = new ManifestRegistry(new AtomicFileDataStore(new File(base, "Registry.store")),
                new RelativePathFactory(base.getAbsolutePath()));
        network = new FileDownloadFactory(new URLDownloadQueue("fetch", RuntimeEnvironment.getApplication()), callbacks);
        // Each file first goes to partial/<hashId> under base, so two files with the same hash
        // share one partial path. The network download is created only when the supplier is
        // called.
        IManifestFileDownloadFactory partial = (url, hashId, size, destinationPath, top) -> {
            String partialPath = new File(base, "partial/" + hashId).getAbsolutePath();
            return new ManifestFileDownload(destinationPath, partialPath, size,
                    () -> network.getFileDownload(url, partialPath, top), fileSystem, callbacks);
        };
        // The deduplicator is given base/downloaded as its folder.
        deduplication = new DeduplicationDownloader(
                new DiskCheckingFileDownloadFactory(partial, registry, fileSystem, callbacks),
                new File(base, "downloaded").getAbsolutePath(), fileSystem, callbacks);
    }

    @After
    public void tearDown() {
        // Stops the server and the file-system thread after each test.
        server.close();
        fileSystem.shutdown();
    }

    /** Returns null on success, else the failure's message (or "failed"). */
    private String download(String manifestPath, File folder) throws Exception {
        String url = server.url("/pack/manifest.json").toString();
        // The manifest itself is fetched straight from the network into a new file with a random
        // name under base.
        IFileDownload manifestFile = network.getFileDownload(url, new File(base, UUID.randomUUID().toString()).getAbsolutePath(), false);
        // The last argument is a runnable that does nothing.
        Download download = new Download(new ManifestDownload(manifestFile, url, manifestPath, fileSystem, callbacks),
                new DownloadSession(deduplication, folder.getAbsolutePath(), false), () -> { });
        String[] result = new String[1];
        download.start(new Download.DownloadDelegate() {
            public void onDownloadProgress(Download handle, long received, long expected) { }
            public void onDownloadSuccess(Download handle) { result[0] = "ok"; }
            public void onDownloadFail(Download handle, Exception error) { result[0] = "failed " + error; }
            public void onFileDownloadedToRelativePath(Download handle, String relativePath) { }
        });
        // Pumps the main looper until a delegate callback sets the result, giving up after 20000
        // ms.
        MainLooper.runUntil(() -> result[0] != null, 20000);
        return "ok".equals(result[0]) ? null : result[0];
    }

    /**
     * Counts the recorded requests whose path equals the given one.
     */
    private long requestsFor(String path) {
        return server.requests.stream().filter(e -> e.getRequestURI().getPath().equals(path)).count();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsEachHashOnceThenReusesStoredManifestAndFilesOnDisk() throws Exception {
        String manifestPath = new File(base, "pack.manifest").getAbsolutePath();
        File first = new File(base, "first");

        // The first download into a fresh folder succeeds and places all three files.
        assertNull(download(manifestPath, first));
        assertEquals("hello", read(new File(first, "a.txt")));
        assertEquals("hello", read(new File(first, "sub/b.txt")));
        assertEquals("abc", read(new File(first, "c.txt")));
        // a.txt and sub/b.txt share h1, so only one of them is requested.
        assertEquals(1, requestsFor("/pack/a.txt") + requestsFor("/pack/sub/b.txt"));
        // The manifest, one h1 file and c.txt make three requests.
        assertEquals(3, server.requests.size());

        // Recording the stored manifest with the first folder lets the disk check find copies
        // there.
        registry.registerManifestFromPath(manifestPath, first.getAbsolutePath());
        File second = new File(base, "second");
        assertNull(download(manifestPath, second));
        assertEquals("hello", read(new File(second, "sub/b.txt")));
        assertEquals("abc", read(new File(second, "c.txt")));
        // Still three requests: the second folder's files come from disk and the manifest is not
        // fetched again.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void failsAndKeepsAFileOfTheWrongSizeOutOfTheFolder() throws Exception {
        // The manifest now claims 7 bytes for c.txt, while the server still sends 3.
        bodies.put("/pack/manifest.json", String.format(MANIFEST, 7));
        File folder = new File(base, "content");

        // The size mismatch fails the whole download.
        assertNotNull(download(new File(base, "pack.manifest").getAbsolutePath(), folder));
        // The short file is not moved into the folder.
        assertFalse(new File(folder, "c.txt").exists());
    }
}
