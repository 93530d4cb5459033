package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.LibraryApplication;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;

/**
 * The start after the SD card that holds the app's data went missing: the application finds it
 * gone, LaunchActivity tells the user and switches storage to internal, then restarts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSdCardRecoveryTest {

    @Test
    public void missingSdCardSwitchesStorageToInternal() throws Exception {
        LibraryApplication app = (LibraryApplication) RuntimeEnvironment.getApplication();
        // An earlier run chose the SD card, which has since been removed (the device has none).
        UserProfile.newInstance(app).setStorageLocation(StorageOption.EXTERNAL);
        // What the application's start finds (LibraryApplication.onCreate, which has run already in this process).
        assertTrue(DataStorage.INSTANCE.isUsingSdCardStorageButIsNotAvailable(StorageOption.EXTERNAL, app));
        MaggioStandalone.INSTANCE.setSdCardMissing();
        assertEquals(AppState.SD_CARD_MISSING, MaggioStandalone.INSTANCE.getState());

        // Issues kept on internal storage from before the SD card was chosen.
        File internalIssue = new File(DataStorage.issuesCacheDir(app, StorageOption.INTERNAL), "issue-1");
        assertTrue(internalIssue.mkdirs());

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertTrue(StartSupport.exits(() -> {
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(launch.getMainLooper()).idle();
        }));
        assertEquals(StorageOption.INTERNAL, UserProfile.newInstance(app).storageLocation());
        // Only the data of the location left behind is cleared.
        assertTrue(internalIssue.exists());
    }
}
