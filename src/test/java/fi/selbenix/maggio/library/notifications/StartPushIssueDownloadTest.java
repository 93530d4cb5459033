/*
 * Checks that a push message carrying an issue guid makes the app download that issue after a
 * normal start. A local broadcast receiver records the uuid of every issue the downloader
 * announces as ready. The test then delivers a message straight to the messaging service, waits
 * for its issue's announcement and checks that the issue's download directory has content.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import contentserver.ContentServer;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.testing.MainLooper;

/** A push that names an issue downloads it, from the start (NotificationIssueDownloader). */
@RunWith(RobolectricTestRunner.class)
public class StartPushIssueDownloadTest {
    /**
     * The guid sent in the push. It must also come back in the ready broadcast and name the
     * download directory.
     */
    private static final String ISSUE = "3f2a9c1e-5b7d-4e21-8a6f-1c0d2e3f4a51";

    @Test
    public void pushedIssueIsDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> ready = new ArrayList<>();
        // The receiver is registered before any push is sent, so an early ready broadcast cannot
        // be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.add(intent.getStringExtra(IssueDownloader.EXTRA_UUID));
            }
        }, new IntentFilter(IssueDownloader.ACTION_ISSUE_READY));
        ContentServer server = ContentServer.startDefault();
        try {
            StartChainTest.startLibrary();
            Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("push@fcm").addData("task_id", "task-9").addData("issue_guid", ISSUE).build());
            // A full issue download can take a while, so this wait allows up to 60 seconds.
            MainLooper.runUntil(() -> ready.contains(ISSUE), 60_000);
            File issue = DataStorage.issueDownloadDir(app, StorageOption.INTERNAL, ISSUE);
            // The && short-circuits, so list() is called only on an existing directory, where it
            // never returns null.
            assertTrue(issue.isDirectory() && issue.list().length > 0);
        } finally {
            server.stop();
        }
    }
}
