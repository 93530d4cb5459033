/*
 * Starts the local content server, runs the host example under an app id that has no app config
 * there, and expects initialize to report false and no editions list. The server is stopped in
 * finally, so it stops even when an assertion fails.
 */
package fi.selbenix.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

/** A host app whose app id has no app config on the stand-in: initialize reports failure, nothing is listed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartEditionsNoConfigTest {

    @Test
    public void initializeFailsWithoutAnAppConfig() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            // The empty onListed callback is never needed here: run's wait ends as soon as
            // initialized turns FALSE, before any listing.
            StartEditionsTest.Recorder host = StartEditionsTest.Recorder.run("fi.example.unconfigured", () -> { });
            assertEquals(Boolean.FALSE, host.initialized);
            assertNull(host.editions);
        } finally {
            server.stop();
        }
    }
}
