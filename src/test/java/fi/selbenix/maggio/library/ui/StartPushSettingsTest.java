/*
 * Starts the library against the default content server, gives the push messaging service a new
 * token, and checks the topics that PushResponder records for that token. After the first
 * registration, the settings' push view is opened and its two topic rows are checked. Switching
 * the second row on must register the same token again with one more topic. Every check polls the
 * main looper, because the registration request and the filling of the list complete only after
 * later looper work.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentserver.ContentServer;
import contentserver.PushResponder;
import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.StartChainTest;
import fi.selbenix.maggio.library.notifications.RichiePushFirebaseMessagingService;
import fi.selbenix.testing.MainLooper;

/**
 * Push registration from the start: a new token that Firebase hands to the messaging service is
 * registered with the config's registration service with the topics on by default; the settings'
 * push notification view lists the config's named topics, and switching one on registers again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPushSettingsTest {

    @Test
    public void newTokenAndTopicChangesAreRegistered() throws Exception {
        ContentServer server = ContentServer.startDefault();
        try {
            LibraryActivity library = StartChainTest.startLibrary();
            // The service is built and created directly, and onNewToken is called as Firebase
            // would call it, which starts the registration.
            Robolectric.buildService(RichiePushFirebaseMessagingService.class).create().get().onNewToken("token-1");
            // TOPICS_BY_TOKEN is a static map keyed by token, filled when a registration request
            // reaches the server.
            MainLooper.runUntil(() -> PushResponder.TOPICS_BY_TOKEN.containsKey("token-1"), 20_000);
            // Topics that are on by default are registered in this order; sports is not among
            // them.
            assertEquals(List.of("breaking", "issues"), PushResponder.TOPICS_BY_TOKEN.get("token-1"));

            View settings = StartSupport.openSettings(library).getView();
            View button = settings.findViewById(R.id.push_notification_settings_button);
            assertTrue(button.isShown());
            button.performClick();
            RecyclerView[] topics = new RecyclerView[1];
            // Waits for the RecyclerView to exist with exactly two bound rows; issues is
            // registered but gets no row, since rows 0 and 1 are breaking and sports.
            MainLooper.runUntil(() -> (topics[0] = library.findViewById(R.id.push_notifications_ui_topics_list)) != null
                    && topics[0].getChildCount() == 2, 10_000);
            Switch breaking = topics[0].getChildAt(0).findViewById(R.id.push_notification_topic_switch);
            Switch sports = topics[0].getChildAt(1).findViewById(R.id.push_notification_topic_switch);
            // Each row's switch label carries the topic name from the config, and breaking starts
            // checked to match its registration.
            assertEquals("Tärkeimmät uutiset", breaking.getText().toString());
            assertTrue(breaking.isChecked());
            assertEquals("Urheilu", sports.getText().toString());
            assertEquals("Valitse, mistä haluat ilmoituksen.",
                    ((TextView) library.findViewById(R.id.push_notifications_ui_topics_description)).getText().toString());

            // Clicking the unchecked switch turns sports on, which must send a new registration
            // for the same token.
            sports.performClick();
            // The registration replaces the token's list, so a size of three marks the new
            // request.
            MainLooper.runUntil(() -> PushResponder.TOPICS_BY_TOKEN.get("token-1").size() == 3, 20_000);
            // Sports lands between breaking and issues rather than being appended at the end.
            assertEquals(List.of("breaking", "sports", "issues"), PushResponder.TOPICS_BY_TOKEN.get("token-1"));
        } finally {
            server.stop();
        }
    }
}
