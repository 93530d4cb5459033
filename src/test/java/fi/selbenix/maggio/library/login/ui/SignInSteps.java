/*
 * Shared steps for the sign-in tests. Each one drives activities under Robolectric as a user or
 * the system would, and waits on the main looper wherever the app answers later. Steps that read
 * the next started activity from the shadow consume that start, so later reads see only the starts
 * after it. The web login step bypasses the UI and posts the form with HttpURLConnection.
 */
package fi.selbenix.maggio.library.login.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.testing.MainLooper;

/** What a user does on the sign-in screen, for the sign-in job tests. */
public final class SignInSteps {
    private SignInSteps() {
    }

    /** Asks the activity for the sign-in screen as the settings page does, and opens what it starts. */
    public static LoginActivity openSignIn(Activity from) {
        ActivityHelpers.startSignInForResult(from);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The issue of the stand-in's data that needs an entitlement (ksml 13.12.). */
    public static final java.util.UUID LOCKED_ISSUE = java.util.UUID.fromString("8c4d2b6a-0e9f-4a13-b7c5-2d3e4f5a6b72");

    /** Runs the main looper, its clock going on as on a device, until the value is there. */
    public static <T> T await(java.util.function.Supplier<T> value) {
        Object[] result = new Object[1];
        MainLooper.runUntil(() -> {
            // Each pass moves the looper's clock on by 100 ms so that delayed posts fire. The
            // value is read afterwards, and null means keep waiting, so await cannot return a null
            // result.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return (result[0] = value.get()) != null;
        }, 40_000);
        // The unchecked cast holds, because only value's results are ever stored in the array.
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** Taps the locked issue in the library; returns the sign-in it asks for, or null if it asks for none. */
    public static Intent tapLockedIssue(fi.selbenix.maggio.library.ui.LibraryActivity library) {
        return tapIssue(library, LOCKED_ISSUE);
    }

    /** Taps an issue in the library; returns the activity it starts for a result (sign-in, purchase), or null. */
    public static Intent tapIssue(fi.selbenix.maggio.library.ui.LibraryActivity library, java.util.UUID guid) {
        fi.selbenix.editions.internal.catalog.CatalogEntry issue = await(() -> library.mIssueCatalog.issue(guid));
        // Selecting the issue directly and then advancing the clock five seconds lets delayed
        // checks finish before the starts are read.
        library.onIssueSelected(issue, null, 0);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        ShadowActivity.IntentForResult started = shadowOf(library).getNextStartedActivityForResult();
        // A start for a result also appears in the plain list of starts. It is taken off that list
        // too, so later reads of the plain list begin after it.
        shadowOf(library).getNextStartedActivity(); // the same start, in the list of all starts
        return started == null ? null : started.intent;
    }

    /** The reading activity that the library started next, or null. */
    public static Intent reader(fi.selbenix.maggio.library.ui.LibraryActivity library) {
        // Drains the started activities in order until one whose class name ends with
        // IssueReadingActivity. Starts passed over are consumed, and null means none was left.
        for (Intent started; (started = shadowOf(library).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("IssueReadingActivity")) {
                return started;
            }
        }
        return null;
    }

    public static void fill(LoginActivity login, String... values) {
        // Fills the text fields by position. More values than fields throw; fewer leave the
        // remaining fields as they were.
        for (int i = 0; i < values.length; i++) {
            login.mTextFields[i].setText(values[i]);
        }
    }

    public static void click(ViewGroup buttons, String label) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            // Only direct children that are Buttons are checked, against the exact label.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Runs the action, then the main looper until an alert shows; returns the alert's title. */
    public static String alertAfter(Runnable action) {
        // Resetting first ensures that the dialog found was brought up by the action, not left
        // over from before.
        ShadowDialog.reset();
        action.run();
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        // The title is read from the AppCompat alert's title view, so this works only for an
        // androidx AlertDialog.
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return String.valueOf(title.getText());
    }

    /** Sends the web login page's form as the web view (or a browser) does; redirects are not followed. */
    public static java.net.HttpURLConnection submitWebLogin(String form) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("https://appdata.example/account/login").openConnection();
        // Redirects are not followed, so the caller can read the Location header of the login
        // answer.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // try-with-resources closes the stream after the body is written. The response is read
        // only when the caller asks for a header or a status.
        try (java.io.OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return connection;
    }
}
