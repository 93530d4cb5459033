package fi.selbenix.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;
import fi.selbenix.common.shared.TokenProvider;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.testing.MainLooper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The host app's part of the Editions API (EditionsHostExample) against the stand-in content
 * server: a host of its own Application, not the manifest's LibraryApplication.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartEditionsTest {

    /** Records what the example reports to its host. */
    public static class Recorder implements EditionsHostExample.Host {
        public Boolean initialized;
        public List<UUID> editions;
        public UUID downloaded;
        public Exception failure;
        public long editionBytes = -1;
        public long allBytes = -1;
        /** What the test does when the host has the list (before the download starts). */
        public Runnable onListed = () -> { };
        public EditionsHostExample example;

        public static Recorder run(String appId, Runnable onListed) {
            // The issue parser asks for the texture size that the device's GPU would give; Robolectric has no EGL.
            MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096;
            Application app = RuntimeEnvironment.getApplication();
            // The installer grants the normal permissions that the manifest asks for (network access).
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            Recorder recorder = new Recorder();
            recorder.onListed = onListed;
            recorder.example = new EditionsHostExample(app, appId, new HostTokens(), recorder);
            recorder.example.run();
            MainLooper.runUntil(() -> Boolean.FALSE.equals(recorder.initialized)
                    || (recorder.editions != null && recorder.editions.isEmpty())
                    || recorder.failure != null || recorder.allBytes >= 0, 120_000);
            return recorder;
        }

        @Override
        public void initialized(boolean success) {
            initialized = success;
        }

        @Override
        public void editionsListed(List<UUID> editions) {
            this.editions = editions;
            onListed.run();
        }

        @Override
        public void downloadFailed(UUID edition, Exception error) {
            failure = error;
        }

        @Override
        public void downloaded(UUID edition, long editionBytes, long allEditionsBytes) {
            downloaded = edition;
            this.editionBytes = editionBytes;
            allBytes = allEditionsBytes;
        }
    }

    /** The host's signed-in user's token. */
    static class HostTokens implements TokenProvider {
        @Override
        public void token(RequestReason reason, TokenRequestTrigger trigger, Function1<? super String, Unit> callback) {
            callback.invoke("host-user-token");
        }

        @Override
        public boolean getHasToken() {
            return true;
        }
    }

    @Test
    public void hostListsDownloadsAndMeasuresAnEdition() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Recorder host = Recorder.run(app.getPackageName(), () -> { });
            assertNull(host.failure);
            assertEquals(Boolean.TRUE, host.initialized);
            String[] issues = new java.io.File(System.getProperty("contentserver.data"), "appdata.example/dist/ksml/issues").list();
            assertEquals(issues.length, host.editions.size());
            assertTrue(host.editions.contains(host.downloaded));
            // The edition is downloaded, and its disk use holds at least its pages.
            assertTrue(Arrays.asList(host.example.editions.getDownloadedEditionsProvider().downloadedEditions())
                    .contains(host.downloaded));
            assertTrue(host.downloaded + ": " + host.editionBytes, host.editionBytes >= size(Path.of(System.getProperty("contentserver.data"),
                    "appdata.example/dist/ksml/issues", host.downloaded.toString(), "pages")));
            assertTrue(host.allBytes >= host.editionBytes);
        } finally {
            server.stop();
        }
    }

    static long size(Path folder) throws Exception {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
        }
    }
}
