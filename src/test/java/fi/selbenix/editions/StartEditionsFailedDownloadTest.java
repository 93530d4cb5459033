package fi.selbenix.editions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import contentserver.ContentServer;

/** The connection to the stand-in drops once the host has the list: the download fails and leaves nothing on disk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StartEditionsFailedDownloadTest {

    @Test
    public void aDownloadWithoutTheServerFailsAndLeavesNoFiles() throws Exception {
        ContentServer server = ContentServer.startDefault();
        Application app = RuntimeEnvironment.getApplication();
        // The app id is the package name; Recorder.run returns once it has a result to check.
        StartEditionsTest.Recorder host = StartEditionsTest.Recorder.run(app.getPackageName(), server::stop);
        // The actual message doubles as the assertion message, so a mismatch shows what was
        // reported.
        assertTrue(host.failure.getMessage(), host.failure.getMessage().contains("Download cancelled because an error"));
        assertNull(host.downloaded);
        File issues = new File(app.getFilesDir(), "issues");
        // A missing issues directory counts as zero bytes; if it exists, its contents must add up
        // to zero.
        assertEquals(0, issues.exists() ? StartEditionsTest.size(issues.toPath()) : 0);
    }
}
