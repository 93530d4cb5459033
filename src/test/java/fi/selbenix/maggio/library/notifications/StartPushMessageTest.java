/*
 * Follows a push alert from the moment the messaging service receives it to the moment its link
 * opens. A browser is registered for the link first, so the library has somewhere to send it. The
 * service gets a token, then an empty message, then a real one. The content server's PushResponder
 * records the acknowledgement, and the notification manager holds the single alert. Its content
 * intent is replayed into LaunchActivity, and the intent LaunchActivity starts is replayed into a
 * new LibraryActivity, whose own started intent must view the link.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.PushResponder;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.testing.MainLooper;

/**
 * A push message handed to the messaging service as Firebase hands it, from the start: the alert it
 * describes is shown and acknowledged to the push service; tapping it opens LaunchActivity, which
 * hands the extras to the library, which opens the link. A message without data shows nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPushMessageTest {

    @Test
    public void alertIsShownAcknowledgedAndOpensItsLink() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // The device has a browser.
            android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
            browser.activityInfo = new android.content.pm.ActivityInfo();
            browser.activityInfo.packageName = "browser.example";
            browser.activityInfo.name = "browser.example.Browser";
            shadowOf(library.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://newsprovider.example/front/")), browser);
            RichiePushFirebaseMessagingService service = Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get();
            // The token is set before the message because the acknowledgement carries it as
            // firebase_registration_id.
            service.onNewToken("token-2");
            // A message with no data. The checks below expect exactly one acknowledgement and one
            // notification, which shows this message produced neither.
            service.onMessageReceived(new RemoteMessage.Builder("push@fcm").build());
            service.onMessageReceived(new RemoteMessage.Builder("push@fcm").addData("task_id", "task-7")
                    .addData("title", "Valtuusto päätti").addData("body", "Uusi uimahalli rakennetaan.")
                    .addData("external-browser-url", "https://newsprovider.example/front/").build());

            // Waiting for the acknowledgement path to appear in RECEIVED also gives the
            // notification time to be posted.
            MainLooper.runUntil(() -> PushResponder.RECEIVED.containsKey("/push/acknowledgements"), 20_000);
            List<String> acks = PushResponder.RECEIVED.get("/push/acknowledgements");
            assertEquals(1, acks.size());
            assertTrue(acks.get(0).contains("\"task_id\":\"task-7\"") && acks.get(0).contains("\"firebase_registration_id\":\"token-2\""));
            List<Notification> shown = shadowOf((NotificationManager) library.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("Valtuusto päätti", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Uusi uimahalli rakennetaan.", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // The tap.
            Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
            assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
            LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
            Intent[] next = new Intent[1];
            MainLooper.runUntil(() -> (next[0] = shadowOf(launch).getNextStartedActivity()) != null, 20_000);
            // The data key written with dashes reaches the library as the extra
            // external_browser_url, written with underscores.
            assertEquals("https://newsprovider.example/front/", next[0].getStringExtra("external_browser_url"));
            LibraryActivity opened = Robolectric.buildActivity(LibraryActivity.class, next[0]).setup().get();
            Intent[] link = new Intent[1];
            // The new library activity reads the extra and starts the view intent, which the test
            // reads as its next started activity.
            MainLooper.runUntil(() -> (link[0] = shadowOf(opened).getNextStartedActivity()) != null, 20_000);
            assertEquals(Intent.ACTION_VIEW, link[0].getAction());
            assertEquals("https://newsprovider.example/front/", link[0].getDataString());
        } finally {
            server.stop();
        }
    }
}
