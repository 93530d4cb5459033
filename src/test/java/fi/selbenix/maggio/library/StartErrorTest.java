/*
 * Starts LaunchActivity with no content server running, waits up to 60 s for its connection-error
 * text, and checks that the text contains the code of LaunchError.APP_CONFIG.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.testing.MainLooper;

/** The start with the content server down: LaunchActivity stays and shows its connection error. */
@RunWith(RobolectricTestRunner.class)
public class StartErrorTest {

    @Test
    public void launchWithoutServerShowsConnectionError() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView error = launch.findViewById(R.id.launch_activity_connection_error);
        // Any non-empty text ends the wait, and the assertion below then checks which error it
        // names.
        MainLooper.runUntil(() -> error.getText().length() > 0, 60_000);
        // The error text doubles as the failure message, so a different error shows what was
        // displayed.
        assertTrue(error.getText().toString(), error.getText().toString().contains(LaunchError.APP_CONFIG.getCode()));
    }

}
