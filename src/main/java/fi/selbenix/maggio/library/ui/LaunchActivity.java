/*
 * Shows a splash screen while the app-wide MaggioStandalone state initializes, then hands off to
 * LibraryActivity and finishes. onCreate picks the layout, finishes early when the launcher
 * reopens an app that already has a task, and then takes one route: a JWT alert, an SD-card alert,
 * the preview sign-in or account picker flow, or registering for state changes and possibly
 * waiting on an external-URL login. Every start attempt, whether from onCreate, onResume, a state
 * callback or the login callback, goes through startLibraryActivity(Boolean). Its flags make
 * repeated calls harmless, and it copies selected launch extras onto the library intent.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;

public class LaunchActivity extends AppCompatActivity
        implements MaggioStandalone.AppStateListener, AppLaunchLogListener {
    /**
     * When true, every launch log entry is appended to the error label on the UI thread.
     */
    public final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;

    public final LocaleContext mLocaleContext;
    public final MaggioStandalone mMaggioStandalone;

    /**
     * Set once the library activity has been started, so the several callers of the start method
     * cannot launch it twice.
     */
    public boolean mLibraryActivityStarted;
    public TextView mConnectionErrorLabel;
    public ProgressBar mLaunchProgressBar;
    /**
     * Set when the JWT or SD-card alert is shown, so nothing starts the library while that dialog
     * decides the outcome.
     */
    public boolean mShouldNotStartApp;
    public UserProfile mUserProfile;

    /**
     * True while the external-URL login handler is processing a login from the launch intent; its
     * completion callback clears it and starts the library.
     */
    public boolean mWaitForLogin;
    public ExternalUrlLoginHandler mExternalUrlLoginHandler;

    public LaunchActivity() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mMaggioStandalone = MaggioStandalone.INSTANCE;
        mLibraryActivityStarted = false;
        mShouldNotStartApp = false;
        mWaitForLogin = false;
    }

    private void hideActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
    }

    /**
     * Copies each of the four string extras only when the launch intent has it, so absent keys are
     * never written as null values. When clearTaskFlag is true, the library becomes the root of a
     * fresh task. The flag is unboxed, so it must not be null.
     */
    private void injectExtras(Intent intent, Boolean clearTaskFlag) {
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            String publisherItemId = launchIntent.getStringExtra("publisher_item_id");
            if (publisherItemId != null) {
                intent.putExtra("publisher_item_id", publisherItemId);
            }
            String externalWebsiteURL = launchIntent.getStringExtra("external_browser_url");
            if (externalWebsiteURL != null) {
                intent.putExtra("external_browser_url", externalWebsiteURL);
            }
            String issueGUID = launchIntent.getStringExtra("issue-guid");
            if (issueGUID != null) {
                intent.putExtra("issue-guid", issueGUID);
            }
            String pageNumber = launchIntent.getStringExtra("issue-page");
            if (pageNumber != null) {
                intent.putExtra("issue-page", pageNumber);
            }
        }
        if (clearTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
    }

    /**
     * The newline goes before the entry, so each entry starts on its own line below the existing
     * text.
     */
    private void appendConnectionErrorLine(String line) {
        mConnectionErrorLabel.setText(mConnectionErrorLabel.getText() + "\n" + line);
    }

    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    /**
     * Returns true only when this activity is not the task root and was launched by MAIN plus
     * LAUNCHER, as when the launcher icon is tapped while the app already has a task. Finishing
     * then leaves that existing task's activities in front instead of opening a second library.
     */
    private boolean shouldPreventLibraryActivityStart() {
        if (isTaskRoot()) {
            return false;
        }

        final Intent intent = getIntent();
        final String action = intent.getAction();
        return (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(action));
    }

    /**
     * Both the button and cancelling end the process with System.exit(0), so the app continues
     * only on a fresh launch.
     */
    public static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(localeContext.getString(R.string.ui_jwt_received_alert_message));
        dialog.setPositiveButton(
                localeContext.getString(R.string.ui_jwt_received_alert_button),
                (dialogInterface, i) -> System.exit(0)
        );
        dialog.setOnCancelListener(dialogInterface -> System.exit(0));
        dialog.create().show();
    }

    /**
     * Both confirming and cancelling switch storage to internal; the dialog offers no way to keep
     * the current location.
     */
    public static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity,
                                                      LocaleContext localeContext) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(
                localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title)
        );
        dialog.setMessage(
                localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message)
        );
        dialog.setPositiveButton(
                localeContext.getString(R.string.ui_neutral_button_title),
                (dialogInterface, i) -> LaunchActivity.setStorageLocationToInternal(userProfile, activity)
        );
        dialog.setOnCancelListener(dialogInterface -> LaunchActivity.setStorageLocationToInternal(userProfile, activity));
        dialog.create().show();
    }

    /**
     * Finishing removes the splash screen, so Back from the account picker does not return to it.
     */
    private void startAccountPickerActivity() {
        startActivity(new Intent(this, AccountPickerActivity.class));
        finish();
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    /**
     * Does nothing without a profile. Authenticated users go straight to the account picker;
     * everyone else gets the sign-in screen, whose result arrives in onActivityResult.
     */
    private void startPreviewInitialActivity() {
        if (mUserProfile == null) {
            return;
        }
        if (mUserProfile.isAuthenticated()) {
            startAccountPickerActivity();
        } else {
            ActivityHelpers.startSignInForResult(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful sign-in moves on to the account picker; a cancelled sign-in leaves
        // this screen showing.
        if (requestCode == LoginActivity.REQUEST_SIGN_IN
                && resultCode == Activity.RESULT_OK) {
            startAccountPickerActivity();
        }
    }

    /**
     * Needs the label found in onCreate. A null message is replaced by the UNKNOWN error code
     * before it is formatted into the localized text.
     */
    public void onAppInitializationFailed(String errorMessage) {
        Assertions.assertTrue(mConnectionErrorLabel != null);
        if (errorMessage == null) {
            errorMessage = LaunchError.UNKNOWN.getCode();
        }
        String msg = mLocaleContext.getString(R.string.ui_error_loading_app_data, errorMessage);
        mConnectionErrorLabel.setText(msg);

        // In preview the library is opened even when initialization failed.
        if (LibraryDeployment.isPreview()) {
            startLibraryActivity();
        }
    }

    public void onAppReadyToLaunch() {
        startLibraryActivity();
    }

    @Override
    public void onAppStateChanged(AppState state, String error) {
        // Only OK and RECOVERABLE_ERROR act; the remaining states are only logged.
        switch (state) {
            case OK:
                onAppReadyToLaunch();
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed(error);
                break;
            case SD_CARD_MISSING:
            case WAITING:
            case UNINITIALIZED:
                Log.warn("Unexpected state: " + state);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LatestNotificationTypeHolder.INSTANCE.clear();

        // Custom splash/landing screen:
        boolean displayCustomResources;
        final String splashLogoResource = "m_splash_screen_logo";
        // getIdentifier returns 0 when the package has no drawable of that name, so the custom
        // splash layout is used only when the logo resource exists.
        int splashLogoId = getResources().getIdentifier(splashLogoResource, "drawable", getPackageName());
        displayCustomResources = splashLogoId != 0;

        if (displayCustomResources) {
            setContentView(R.layout.m_custom_activity_launch);
            AppCompatImageView backgroundImage = (AppCompatImageView) this.findViewById(R.id.m_splash_logo_image_view);
            View backgroundColorView = this.findViewById(R.id.m_splash_background_view);

            // The colour resource is optional; when it is missing, the layout's own background
            // stays.
            int splashColorId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (splashColorId != 0) {
                backgroundColorView.setBackgroundColor(ContextCompat.getColor(this, splashColorId));
            }
            backgroundImage.setImageDrawable(ContextCompat.getDrawable(this, splashLogoId));
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = (TextView) findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = (ProgressBar) findViewById(R.id.launch_activity_progress_bar);
        // Registers for onStepCompleted and onLogChanged so that launch progress reaches this
        // screen.
        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);

        // Runs when the external login finishes: it clears the wait flag and starts the library
        // with new-task and clear-task flags, returning null as the callback's result.
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(mUserProfile, unused -> {
            mWaitForLogin = false;
            startLibraryActivity(true);
            Log.info("start from external login");
            return null;
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The checks run in priority order: a received JWT first, then a missing SD card, then the
        // normal start. The first two set mShouldNotStartApp, so the later onResume call cannot
        // start the library behind the alert.
        if (DebugMode.didReceiveJwt(prefs, getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(
                    mUserProfile,
                    this,
                    mLocaleContext
            );
        } else {
            boolean isPreview = LibraryDeployment.isPreview();
            AppConfig appConfig = mUserProfile.getAppConfig();
            boolean notAuthenticated = !mUserProfile.isAuthenticated();
            // In preview, a missing config or an unauthenticated user goes to the sign-in or
            // account picker flow without ever registering for state changes.
            if (isPreview && (appConfig == null || notAuthenticated)) {
                startPreviewInitialActivity();
            } else {
                // The listener is added before any start attempt, so if the state is not OK yet, a
                // later OK callback still starts the library.
                mMaggioStandalone.addAppStateListener(this);

                // A true result means a login from the intent is pending; the start is then left
                // to the handler's callback.
                mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
                if (!mWaitForLogin) {
                    startLibraryActivity();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters so that the singleton stops calling back into a destroyed activity.
        mMaggioStandalone.removeAppStateListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }

        // Retries the start on every resume. Once a start has run, finish() makes isFinishing()
        // true, and the gate flags cover the cases that are still waiting.
        startLibraryActivity();
    }

    @Override
    public void onStepCompleted(int percentageCompleted) {
        // May be called off the main thread, so the update is posted to the UI thread. Progress
        // only moves forward: with 40 shown, 30 is ignored and 60 is applied, animated on API 24
        // and above.
        Assertions.assertTrue(mLaunchProgressBar != null);
        runOnUiThread(() -> {
            if (mLaunchProgressBar.getProgress() >= percentageCompleted) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLaunchProgressBar.setProgress(percentageCompleted, true);
            } else {
                mLaunchProgressBar.setProgress(percentageCompleted);
            }
        });
    }

    /**
     * All four guards must pass: no pending login, not already started, not blocked by an alert,
     * and state OK. Otherwise the call silently returns.
     */
    private void startLibraryActivity(Boolean clearTaskFlag) {
        if(mWaitForLogin) {
            return;
        }
        if (mLibraryActivityStarted) {
            return;
        }
        if (mShouldNotStartApp) {
            return;
        }
        if (mMaggioStandalone.getState() != AppState.OK) {
            return;
        }
        // The flag is set and the listener removed before the activity starts, so any later state
        // callback or onResume becomes a no-op.
        mLibraryActivityStarted = true;
        mMaggioStandalone.removeAppStateListener(this);
        onLogChanged("Starting Library Activity");
        Intent intent = new Intent(this, LibraryActivity.class);

        injectExtras(intent, clearTaskFlag);
        startActivity(intent);
        finish();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(String entry) {
        if (DISPLAY_LAUNCH_PROGRESS_ON_SCREEN) {
            runOnUiThread(() -> appendConnectionErrorLine(entry));
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {}
}
