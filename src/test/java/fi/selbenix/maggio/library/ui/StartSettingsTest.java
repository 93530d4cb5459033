/*
 * Starts the library under Robolectric with a content server running, which is stopped in the
 * finally block, then opens the settings page. Each toggle is changed by clicking one of its
 * buttons. New UserProfile instances are then read, so the test checks that the choice was stored
 * and not only drawn. The storage change needs the confirmation dialog accepted and the main
 * looper idled. After that the test checks that the old issue cache and the app-config ETag are
 * gone, and that an alarm aiming at LaunchActivity is scheduled. A settings fragment added
 * afterwards must show the same selections.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import contentserver.ContentServer;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.testing.MainLooper;

/**
 * The settings tab from the start: offline news download mode, e-paper zoom and storage location
 * are shown, changed and kept; a storage change clears the issue cache and restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSettingsTest {

    @Test
    public void localSettingsAreChangedAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has an SD card.
        File card = app.getExternalFilesDirs(null)[0];
        // Marking the first external directory removable and not emulated makes it look like an SD
        // card, which is what gives the storage toggle a second button to wait for below.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageEmulated(card, false);
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            View settings = StartSupport.openSettings(library).getView();

            MultiToggle offline = settings.findViewById(R.id.offline_download_mode_toggle);
            assertTrue(offline.isShown());
            // Before any click the offline toggle holds the WIFI value, so the later ALWAYS
            // reading can only come from the click.
            assertEquals(NewsOfflineDownloadMode.WIFI.getValue(), offline.mSelected);
            // Button index 2 must map to ALWAYS here, and the same index 2 is expected back after
            // the restart.
            offline.mButtons.get(2).performClick();
            MultiToggle zoom = settings.findViewById(R.id.zoom_level_toggle);
            assertTrue(zoom.isShown());
            zoom.mButtons.get(1).performClick();
            // A new profile reads what the next start reads.
            UserProfile kept = UserProfile.newInstance(library);
            assertEquals(NewsOfflineDownloadMode.ALWAYS, kept.newsOfflineDownloadMode());
            // Button index 1 maps to a zoom factor of 1.5; a delta of 0 demands that exact float.
            assertEquals(1.5f, kept.getZoomFactor(), 0f);

            // Storage: the SD card asks for confirmation, then clears the issue cache and restarts.
            MultiToggle storage = settings.findViewById(R.id.data_storage_toggle);
            // The storage buttons appear later, so the main looper is run for up to 10,000 ms
            // until exactly two exist.
            MainLooper.runUntil(() -> storage.mButtons.size() == 2, 10_000);
            // It clears the issue cache of the location it leaves, and the ETags.
            File issues = DataStorage.INSTANCE.issuesCacheDir(app, StorageOption.INTERNAL);
            // Creating the directory first means that its absence afterwards shows it was deleted,
            // not that it never existed.
            assertTrue(issues.isDirectory() || issues.mkdirs());
            storage.mButtons.get(1).performClick();
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            // The positive button triggers the restart, so the click and the idle are wrapped in
            // exits, which must report that the app exited.
            assertTrue(StartSupport.exits(() -> {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(library.getMainLooper()).idle();
            }));
            assertEquals(StorageOption.EXTERNAL, UserProfile.newInstance(library).storageLocation());
            assertFalse(issues.exists());
            assertEquals(null, UserProfile.newInstance(library).getAppConfigETag());
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // The next alarm's PendingIntent must target LaunchActivity, which is how the restart
            // is scheduled.
            assertEquals(LaunchActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                    .getSavedIntent().getComponent().getClassName());

            // The settings shown after the restart read the kept values.
            SettingsPageFragment next = SettingsPageFragment.newInstance();
            // commitNow attaches the fragment at once, so getView on the next line already returns
            // the inflated page.
            library.getSupportFragmentManager().beginTransaction().add(android.R.id.content, next).commitNow();
            View again = next.getView();
            assertEquals(2, ((MultiToggle) again.findViewById(R.id.offline_download_mode_toggle)).mSelected);
            assertEquals(1, ((MultiToggle) again.findViewById(R.id.zoom_level_toggle)).mSelected);
        } finally {
            server.stop();
        }
    }
}
