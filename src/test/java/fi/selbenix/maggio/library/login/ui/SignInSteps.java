package fi.selbenix.maggio.library.login.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fi.selbenix.maggio.library.ui.ActivityHelpers;
import fi.selbenix.testing.MainLooper;

/** What a user does on the sign-in screen, for the sign-in job tests. */
final class SignInSteps {
    private SignInSteps() {
    }

    /** Asks the activity for the sign-in screen as the settings page does, and opens what it starts. */
    static LoginActivity openSignIn(Activity from) {
        ActivityHelpers.startSignInForResult(from);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    static void fill(LoginActivity login, String... values) {
        for (int i = 0; i < values.length; i++) {
            login.mTextFields[i].setText(values[i]);
        }
    }

    static void click(ViewGroup buttons, String label) {
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View child = buttons.getChildAt(i);
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Runs the action, then the main looper until an alert shows; returns the alert's title. */
    static String alertAfter(Runnable action) {
        ShadowDialog.reset();
        action.run();
        MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20_000);
        android.widget.TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return String.valueOf(title.getText());
    }
}
