/*
 * Shows a configurable sign-in screen and completes sign-in by URL token, basic credentials,
 * registration or an external Authenticator. onCreate binds six fixed input views, and
 * configureViews fills them from mCurrentLoginViewItem, which starts as the SIGN_IN item and is
 * replaced whenever a type-switch button is pressed. Primary actions validate the visible fields,
 * show the progress view and pass the request to LoginViewServiceHelper, whose callbacks either
 * show an alert or go on to an entitlement refresh. A successful refresh, reported through the
 * IssueAccessInformationProvider listener, finishes with RESULT_OK and the launching intent, while
 * back press finishes with RESULT_CANCELED.
 */
package fi.selbenix.maggio.library.login.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three helper listener interfaces and the access-information listener so that
 * every asynchronous result, whether authentication, reset, registration or entitlement sync, is
 * delivered back to this activity.
 */
public class LoginActivity extends OrientationControlActivity implements LoginViewServiceHelper.AuthenticationListener, LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener, IssueAccessInformationProvider.Listener {
    public static final int REQUEST_SIGN_IN = 1;
    /**
     * Custom IME action ids given to setImeActionLabel; getListenerForTextField compares the id
     * received from the keyboard against these exact values to choose between moving focus and
     * running the primary action.
     */
    public static final int NEXT = 2524276;
    public static final int DONE = 3473873;

    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    public final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;

    /**
     * Fixed pool of input views; configuration fields map to them by position, so field i of the
     * current item always writes to and reads from mTextFields[i], and fields past the pool size
     * are never shown.
     */
    public AppCompatEditText[] mTextFields;

    /**
     * The form and the progress view are swapped by showProgressView, so normally only one of them
     * is visible.
     */
    public View mLoginFormView;
    public View mProgressView;

    public TextView mProgressTextView;

    public TextView mTitleTextView;

    public LinearLayout mTopButtonView;
    public LinearLayout mBottomButtonView;

    public View mGenericInformationContainer;
    public TextView mGenericInformationTitle;
    public TextView mGenericInformation;

    /**
     * Receives the credentials set here (token, basic authorization, user name) and supplies the
     * login configuration and the color settings.
     */
    public UserProfile mUserProfile;

    public LoginViewServiceHelper mLoginViewServiceHelper;

    public LoginViewConfiguration mLoginViewConfiguration;

    /**
     * Null when there is no login configuration; configureViews then sets only the title and skips
     * fields and top buttons.
     */
    public LoginViewItem mCurrentLoginViewItem;

    /**
     * Set only while an external login runs; onActivityResult hands the next result to it and
     * clears it.
     */
    public Authenticator mExternalAuthenticator;

    /**
     * May be null; every use below checks for null first.
     */
    public DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // In non-preview deployments the restoration helper receives the saved state before the
        // activity itself is created.
        if (!LibraryDeployment.isPreview()) {
            ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        }

        super.onCreate(savedInstanceState);

        setTitle(mLocaleContext.getString(R.string.ui_title_activity_login));
        setContentView(R.layout.m_activity_login);

        mUserProfile = UserProfile.newInstance(this);

        // Must follow the UserProfile creation, because the action bar colors come from the
        // profile's UI configuration.
        setupActionBar();

        mLoginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);

        // The order matters: configuration fields are assigned to these views by index, so the
        // first configured field always lands in the m_email view, the second in m_password, and
        // so on.
        mTextFields = new AppCompatEditText[]{
                (AppCompatEditText)findViewById(R.id.m_email),
                (AppCompatEditText)findViewById(R.id.m_password),
                (AppCompatEditText)findViewById(R.id.m_field3),
                (AppCompatEditText)findViewById(R.id.m_field4),
                (AppCompatEditText)findViewById(R.id.m_field5),
                (AppCompatEditText)findViewById(R.id.m_field6),
        };

        mLoginFormView = findViewById(R.id.m_login_form);
        mProgressView = findViewById(R.id.m_login_progress);

        mProgressTextView = findViewById(R.id.m_login_progress_text);

        mTitleTextView = findViewById(R.id.m_title);

        mTopButtonView = findViewById(R.id.m_top_buttons);
        mBottomButtonView = findViewById(R.id.m_bottom_buttons);

        mGenericInformationContainer = findViewById(R.id.m_generic_information_container);
        mGenericInformationTitle = findViewById(R.id.m_generic_information_title);
        mGenericInformation = findViewById(R.id.m_generic_information);

        // A null configuration leaves mCurrentLoginViewItem null, and the screen then shows only
        // its title.
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);

        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        }

        // Runs after all views are bound, because a matching intent calls refreshEntitlements,
        // which shows the progress view and writes mProgressTextView.
        checkLoginFromExternalURL(getIntent());

        configureViews();
    }

    @Override
    public void onDestroy() {
        // Removes the listener that refreshEntitlements registered, so later entitlement updates
        // are not delivered to a destroyed activity.
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An external login in progress takes precedence and receives the result whatever its
        // request code; clearing the field afterwards lets a later web view result fall through to
        // the URL check.
        if (mExternalAuthenticator != null) {
            mExternalAuthenticator.onActivityResult(requestCode, resultCode, data);
            mExternalAuthenticator = null;
        } else if (resultCode == WebViewActivity.KEY_LOGIN_RESULT_CODE && data != null) {
            // result code whose intent carries a sign-in URL
            checkLoginFromExternalURL(data);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkLoginFromExternalURL(intent);
    }

    @Override
    public void onBackPressed() {
        // Callers see RESULT_CANCELED unless finishWithOkResult has already run.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Accepts only ACTION_VIEW intents with a data Uri. A token query parameter wins: it is stored
     * as token authorization, with an optional displayname stored as user name. Without a token,
     * both username and password must be present and are stored as basic authorization; for
     * example ?username=a&password=b signs in, while ?username=a alone is ignored silently. Both
     * successful paths continue with refreshEntitlements.
     */
    private void checkLoginFromExternalURL(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                String token = data.getQueryParameter("token");
                if (token != null) {
                    String userName = data.getQueryParameter("displayname");
                    if (userName != null) {
                        mUserProfile.setUserName(userName);
                    }
                    mUserProfile.setTokenAuthorization(token);
                    refreshEntitlements();
                } else {
                    String username = data.getQueryParameter("username");
                    String password = data.getQueryParameter("password");
                    if (username != null && password != null) {
                        String basicAuthorization = NetworkUtils.encodeBasicAuthorization(username, password);
                        mUserProfile.setBasicAuthorization(basicAuthorization);
                        refreshEntitlements();
                    }
                }
            }
        }
    }

    /**
     * Fails fast with IllegalStateException when the theme provides no support action bar, since
     * styling and the up button both depend on it.
     */
    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            throw new IllegalStateException("Could not get action bar.");
        }

        ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colorsConfiguration.setActionBarStyle(actionBar);
        // The status bar takes the configured dark primary color so it matches the styled action
        // bar.
        getWindow().setStatusBarColor(colorsConfiguration.getColorPrimaryDark());

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rebuilds the form from mCurrentLoginViewItem; it runs on create and again every time a
     * switch button changes the current item, so the field and button builders clear what they set
     * earlier before filling again.
     */
    private void configureViews() {
        // title text
        setTextForTextView(UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem), mTitleTextView);

        // fields
        if (mCurrentLoginViewItem != null) {
            // The field views and the top buttons both describe the current item only, while the
            // bottom area lists the other items.
            configureFields(mCurrentLoginViewItem.fields);
            configureTopButtons(mCurrentLoginViewItem.buttons, mCurrentLoginViewItem.getType());
        }

        // The bottom buttons receive every configured item except the current one, so the form
        // being shown never appears as its own switch button.
        if (mLoginViewConfiguration != null) {
            // generic description
            String genericInformation = mLoginViewConfiguration.genericInformation;
            if (genericInformation != null && genericInformation.length() > 0) {
                configureGenericInformation(mLoginViewConfiguration.genericInformationTitle, genericInformation);
            }

            // bottom buttons
            configureBottomButtons(getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem));
        }
    }

    /**
     * Every pooled view is first cleared, hidden and stripped of errors, then the first
     * fields.length views are shown with hint, input type, IME label and focus tint. Example: with
     * three fields, views 0 to 2 are shown, view 2 gets the DONE label and listener, and views 3
     * to 5 stay hidden. A null pool entry ends the method at once, leaving the padding view as it
     * was.
     */
    private void configureFields(LoginViewItemField[] fields) {
        for (int i = 0; i < mTextFields.length; i++) {
            AppCompatEditText textView = mTextFields[i];
            if (textView == null) {
                return;
            }

            textView.setError(null);
            textView.setVisibility(View.GONE);
            textView.setText("");

            if (i < fields.length) {
                LoginViewItemField field = fields[i];

                // True only for the final configured field, e.g. i = 2 with three fields since 3
                // >= 3; i + 1 is the index of the view that gets focus on NEXT.
                boolean isLastField = (i + 1) >= fields.length;
                // The listener captures the current item at configuration time; because
                // configureViews reruns on every switch, the captured item always matches the
                // fields on screen.
                textView.setOnEditorActionListener(getListenerForTextField(isLastField, i + 1, mCurrentLoginViewItem));

                textView.setHint(mUiStringMapper.getResourceString(field.label));
                textView.setVisibility(View.VISIBLE);
                // The negative attribute matches the unfocused state, giving a gray underline
                // normally and the configured accent color while focused.
                textView.setSupportBackgroundTintList(new ColorStateList(
                        new int[][]{
                                new int[]{-android.R.attr.state_focused},
                                new int[]{ android.R.attr.state_focused}
                        },
                        new int[] {
                                Color.GRAY,
                                mUserProfile.getUIConfiguration().getColorsConfiguration().getColorAccent(),
                        }

                ));

                setInputTypeForField(textView, field);
                setActionLabelForField(textView, isLastField);
            }
        }

        View paddingView = findViewById(R.id.m_login_buttons_padding_view);

        // The padding above the buttons appears only when the item has at least one field.
        if (fields.length > 0) {
            paddingView.setVisibility(View.VISIBLE);
        } else {
            paddingView.setVisibility(View.GONE);
        }
    }

    /**
     * The ids set here must be the ones getListenerForTextField checks: DONE on the last field,
     * NEXT on the others.
     */
    private void setActionLabelForField(AppCompatEditText textView, boolean isLastField) {
        if (isLastField) {
            textView.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_done), DONE);
        } else {
            textView.setImeActionLabel(mLocaleContext.getString(R.string.ui_action_next), NEXT);
        }
    }

    /**
     * Makes the container visible; the title view is made visible only when a title is given and
     * otherwise keeps its previous state.
     */
    private void configureGenericInformation(String title, String information) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);

        if (title != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(title);
        }

        mGenericInformation.setText(information);
    }

    /**
     * The button whose type equals the item's own type becomes the primary action and is always
     * appended last, after the switch buttons, whatever its place in the array; the others switch
     * the form to their type. A label with no string mapping is shown as raw text. If several
     * buttons match the main type, only the last one is kept.
     */
    private void configureTopButtons(LoginViewItemButton[] buttons, LoginViewItem.Type mainActionType) {
        mTopButtonView.removeAllViews();

        Button mainButton = null;

        for (LoginViewItemButton button : buttons) {
            String buttonText = mUiStringMapper.getResourceString(button.label);
            if (buttonText == null) {
                buttonText = button.label;
            }
            if (button.getType() == mainActionType) {
                mainButton = getButton(buttonText, getListenerForActionButton(button.getType()));
            } else {
                Button buttonView = getButton(buttonText, getListenerForTypeButton(button.getType()));
                mTopButtonView.addView(buttonView);
            }
        }

        if (mainButton != null) {
            mTopButtonView.addView(mainButton);
        }
    }

    private void configureBottomButtons(ArrayList<LoginViewItem> items) {
        mBottomButtonView.removeAllViews();

        // The bold header is added whenever the app config has an externalAuthenticators value,
        // before and independent of the items that follow.
        if (mUserProfile.getAppConfig() != null && mUserProfile.getAppConfig().externalAuthenticators != null) {
            TextView descriptionTextView = getDescriptionLabel(mLocaleContext.getString(R.string.ui_more_subscriber_options), true);
            mBottomButtonView.addView(descriptionTextView);
        }

        // Kinds are checked in order: INVALID items are skipped, an external authenticator id wins
        // over the type, then in-app and external browser URLs, and any other item becomes a
        // switch button. A skipped item adds nothing, not even its description.
        for (LoginViewItem item : items) {
            Button itemButton;
            if (item.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
                continue;
            } else if (item.externalAuthenticator != null) {
                Authenticator authenticator = Authenticators.INSTANCE.getAuthenticator(item.externalAuthenticator);
                if (authenticator == null) {
                    Log.warn("No authenticator found for identifier: " + item.externalAuthenticator);
                    continue;
                }
                // Only authenticator buttons may carry custom text and background colors from the
                // item; the resolved authenticator is captured for the click.
                itemButton = getButton(item.title, v -> startAuthenticatorLogin(authenticator), item.hasCustomButtonColors(), item.getButtonTextColor(), item.getButtonBackgroundColor());
            } else if (item.getType() == LoginViewItem.Type.IN_APP_BROWSER) {
                itemButton = getButton(item.title, v -> openWebViewActivity(item.url, item.title));
            } else if (item.getType() == LoginViewItem.Type.EXTERNAL_BROWSER) {
                itemButton = getButton(item.title, v -> CommonIntentLauncher.openUrl(item.url, LoginActivity.this));
            } else {
                // A resource id of -1 marks an item without a string resource, so its title is
                // shown instead.
                itemButton = getButton(item.getResourceId() == -1 ? item.title : mLocaleContext.getString(item.getResourceId()), getListenerForTypeButton(item.getType()));
            }
            // The description label is added before the button, so it appears above it.
            if (item.description != null) {
                TextView descriptionTextView = getDescriptionLabel(item.description, false);
                mBottomButtonView.addView(descriptionTextView);
            }

            mBottomButtonView.addView(itemButton);
        }

        // Visibility depends on items.size(), which also counts items skipped above.
        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default styling; the two zero colors are never read because hasCustomColors is false.
     */
    private Button getButton(String title, View.OnClickListener listener) {
        return getButton(title, listener, false, 0, 0);
    }

    /**
     * Bold labels use 16sp and normal ones 14sp; margins match the buttons so labels and buttons
     * line up.
     */
    private TextView getDescriptionLabel(String text, boolean boldText) {
        TextView  descriptionTextView = new TextView(this);
        descriptionTextView.setText(text);
        descriptionTextView.setTypeface(Typeface.SANS_SERIF, boldText ? Typeface.BOLD : Typeface.NORMAL);
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, boldText ? 16f : 14f);
        descriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), (int)getResources().getDimension(R.dimen.m_button_horizontal_margin));
        descriptionTextView.setLayoutParams(params);
        
        return descriptionTextView;
    }

    /**
     * Builds a themed button styled from the UI configuration; weight 1 lets buttons in the same
     * LinearLayout share its space equally, and the bottom margin separates stacked entries.
     */
    private Button getButton(String title, View.OnClickListener listener, boolean hasCustomColors, int textColor, int backgroundColor) {
        Button buttonView = new Button(new ContextThemeWrapper(this, R.style.Maggio_Button));

        ColorConfiguration colorsConfiguration = mUserProfile.getUIConfiguration().getColorsConfiguration();

        UiConfiguration uiConfiguration = mUserProfile.getUIConfiguration();
        if (hasCustomColors) {
            colorsConfiguration.setButtonStyle(buttonView, uiConfiguration.getButtonStyle(false), textColor, backgroundColor);
        } else {
            colorsConfiguration.setButtonStyleNormal(buttonView, uiConfiguration.getButtonStyle(false));
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.setMargins((int)getResources().getDimension(R.dimen.m_button_horizontal_margin), 0, (int)getResources().getDimension(R.dimen.m_button_horizontal_margin), (int)getResources().getDimension(R.dimen.m_button_horizontal_margin));
        buttonView.setLayoutParams(params);
        buttonView.setText(title);
        buttonView.setOnClickListener(listener);
        return buttonView;
    }

    /**
     * Hides the view for null or empty text, so an item without a form title leaves no empty gap.
     */
    public static void setTextForTextView(String string, TextView textView) {
        if (!TextUtils.isEmpty(string)) {
            textView.setText(string);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Filters by reference, not equality; with a null current item every item is kept, and an
     * equal but distinct object stays in the list.
     */
    public static ArrayList<LoginViewItem> getOtherItems(LoginViewItem[] items, LoginViewItem currentLoginViewItem) {
        ArrayList<LoginViewItem> otherItems = new ArrayList<>();

        for (LoginViewItem item : items) {
            if (item != currentLoginViewItem) {
                otherItems.add(item);
            }
        }

        return otherItems;
    }

    /**
     * Chooses the keyboard by field name: "username" uses the email variation like "email",
     * "password" masks input, and any other name gets plain text. field.name must be non-null,
     * because a switch on a null String throws NullPointerException.
     */
    public static void setInputTypeForField(AppCompatEditText textView, LoginViewItemField field) {
        switch (field.name) {
            case "email":
            case "username":
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "password":
                textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            default:
                textView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Returns null for null input, unparseable JSON, a missing "error" key (getString throws
     * JSONException, which is caught) or an unknown code, letting the caller fall back to a
     * status-based message.
     */
    private String getErrorMessageFromJson(String jsonString) {
        String message = null;
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                String errorString = jsonObject.getString("error");
                if ("external_user_not_found".equals(errorString)) {
                    message = mLocaleContext.getString(R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(errorString)) {
                    message = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                }
            } catch (JSONException e) {
                Log.warn(e);
            }
        }

        return message;
    }

    /**
     * The authenticator is stored before startLogin so that any activity result it triggers is
     * routed back to it.
     */
    private void startAuthenticatorLogin(Authenticator authenticator) {
        // onActivityResult() forwards results to the stored Authenticator
        mExternalAuthenticator = authenticator;

        authenticator.startLogin(this, new Authenticator.ResultListener() {
            @Override
            public void onSuccess(String idToken) {
                Log.debug("");
                // The token goes through the same helper and ends in onAuthenticationFinished,
                // just like a password login.
                performAuthenticationRequest(idToken, authenticator);
            }

            @Override
            public void onError(boolean cancelled, Exception e) {
                // A cancelled login without an exception only logs; the form stays as it was with
                // no alert.
                Log.debug("cancelled: " + cancelled);
                if (e != null) {
                    Log.warn(e);
                    showExceptionAsAlert(mLocaleContext.getString(R.string.ui_login_failed_try_again), e);
                }
            }
        });
    }

    /**
     * Delegates to the switch listener, so every non-primary top button and bottom item simply
     * changes the shown form.
     */
    private View.OnClickListener getListenerForTypeButton(LoginViewItem.Type type) {
        return getListenerForTypeSwitchButton(type);
    }

    /**
     * Replaces the current item by type and rebuilds the screen; with no configuration the item is
     * left unchanged but the views are still rebuilt.
     */
    private View.OnClickListener getListenerForTypeSwitchButton(LoginViewItem.Type type) {
        return v -> {
            Log.debug("Type: " + type);
            if (mLoginViewConfiguration != null) {
                mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
            }
            configureViews();
        };
    }

    /**
     * The type is captured when the button is built and decides which request attemptPrimaryAction
     * sends.
     */
    private View.OnClickListener getListenerForActionButton(LoginViewItem.Type type) {
        return v -> attemptPrimaryAction(type);
    }

    /**
     * fieldNumber is the index of the next view. NEXT on a non-last field moves focus there; DONE
     * or IME_NULL, which Enter on a hardware keyboard produces, on the last field runs the primary
     * action. Returning false leaves any other action to the default handling.
     */
    private TextView.OnEditorActionListener getListenerForTextField(boolean isLastField, int fieldNumber, LoginViewItem currentLoginViewItem) {
        return (view, id, keyEvent) -> {
            if (!isLastField && id == NEXT) {
                // Guards the case where more fields are configured than views exist: with seven
                // fields, view 5 is not the last one, and NEXT would target index 6.
                if (fieldNumber >= mTextFields.length) {
                    return false;
                }
                mTextFields[fieldNumber].requestFocus();
                return true;
            } else if (isLastField && (id == DONE || id == EditorInfo.IME_NULL)) {
                attemptPrimaryAction(currentLoginViewItem.getType());
                return true;
            }
            return false;
        };
    }

    /**
     * Any other type does nothing, so an item without a known primary action ignores its main
     * button.
     */
    private void attemptPrimaryAction(LoginViewItem.Type primaryType) {
        if (primaryType == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (primaryType == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (primaryType == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    /**
     * Forwards to the public credential overload, which shows progress and starts the request.
     */
    private void performLogin(String email, String password) {
        performAuthenticationRequest(email, password);
    }

    /**
     * Uses the username field when the item has one and the email field otherwise; only the
     * username is trimmed, so spaces in a password are kept. Example: an item with fields [email,
     * password] sends the trimmed email text as the username.
     */
    private void attemptLogin() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String username = getStringFromFieldType("username", mCurrentLoginViewItem);
        String emailString = getStringFromFieldType("email", mCurrentLoginViewItem);
        if(username == null) {
            username = emailString;
        }

        String password = getStringFromFieldType("password", mCurrentLoginViewItem);

        if (username != null) {
            username = username.trim();
        }

        performLogin(username, password);
    }

    /**
     * The listener is registered before the refresh starts so completion cannot be missed; the
     * sync text is set after showProgressView(true) because that call clears the progress text.
     */
    private void refreshEntitlements() {
        showProgressView(true);
        mProgressTextView.setText(mLocaleContext.getString(R.string.ui_login_issue_sync));
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.addAccessInformationUpdatesListener(this);
            mDistEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        }
    }

    /**
     * Any successful access information update counts as a completed sign-in.
     */
    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider provider) {
        onSyncCompleted(true);
    }

    /**
     * A failed update returns the user to the form with a connection error.
     */
    @Override
    public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider provider, Exception error) {
        onSyncCompleted(false);
    }

    /**
     * Success finishes at once; failure restores the form and shows a generic connection error
     * with no details.
     */
    private void onSyncCompleted(boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
        }
    }

    /**
     * Sends every field value, trimmed and keyed by field name, to the current item's url.
     */
    private void attemptRegister() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }
        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performRegister(getFieldValues(mCurrentLoginViewItem), mCurrentLoginViewItem.url);
    }

    /**
     * Reset needs only the trimmed email; it stays null when the item has no email field.
     */
    private void attemptForgotPassword() {
        if (!validateFields(mCurrentLoginViewItem)) {
            return;
        }

        String emailString = getStringFromFieldType("email", mCurrentLoginViewItem);
        if (emailString != null) {
            emailString = emailString.trim();
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performForgotPassword(emailString, mCurrentLoginViewItem.url);
    }

    /**
     * Walks the item's fields alongside the pool by position and returns the untrimmed text of the
     * first field with that name. Example: fields [email, password] and type "password" read
     * mTextFields[1]. Returns null when no field matches or when the configuration outruns the
     * pool.
     */
    private String getStringFromFieldType(String fieldType, LoginViewItem loginViewItem) {
        String result = null;

        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;

        for (LoginViewItemField field : fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            AppCompatEditText editText = mTextFields[i++];
            if (field.name.equals(fieldType)) {
                result = editText.getText().toString();
                break;
            }
        }

        return result;
    }

    /**
     * Collects every field by position; a duplicated field name keeps the last value because
     * HashMap.put overwrites, and too many fields give null instead of a partial map.
     */
    private HashMap<String, String> getFieldValues(LoginViewItem loginViewItem) {
        HashMap<String, String> hashMap = new HashMap<>();

        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;

        for (LoginViewItemField field : fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return null;
            }

            String value = mTextFields[i++].getText().toString().trim();
            String fieldType = field.name;

            hashMap.put(fieldType, value);
        }

        return hashMap;
    }

    /**
     * Checks only for emptiness, stopping at the first empty field, which receives the error and
     * focus; an empty password shows the incorrect-password text instead of the generic required
     * text. loginViewItem must not be null, since its fields are read at once.
     */
    private boolean validateFields(LoginViewItem loginViewItem) {
        LoginViewItemField[] fields = loginViewItem.fields;
        int i = 0;

        for (LoginViewItemField field : fields) {
            if (i >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                return false;
            }

            AppCompatEditText editText = mTextFields[i++];
            editText.setError(null);

            if (TextUtils.isEmpty(editText.getText().toString())) {
                String errorString;
                if (field.name.equals("password")) {
                    errorString = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    errorString = mLocaleContext.getString(R.string.ui_error_field_required);
                }

                editText.setError(errorString);
                editText.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Credential overload; the result arrives in onAuthenticationFinished.
     */
    public void performAuthenticationRequest(String username, String password) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(username, password, mUserProfile, this);
    }

    /**
     * Token overload used after an external Authenticator succeeds; it reports back to the same
     * callback.
     */
    private void performAuthenticationRequest(String idToken, Authenticator authenticator) {
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(idToken, authenticator, mUserProfile, this);
    }

    /**
     * On success, preview deployments finish immediately, while others refresh entitlements and
     * finish only when that sync completes. On failure, a recognized JSON error code wins;
     * otherwise UNAUTHORIZED maps to the incorrect-password text and every other result to the
     * connection error.
     */
    @Override
    public void onAuthenticationFinished(AuthenticationResult responseVerification) {
        if (responseVerification.resultType == AuthenticationResult.ResultType.SUCCESS) {
            if (LibraryDeployment.isPreview()) {
                showProgressView(false);
                finishWithOkResult();
            } else {
                refreshEntitlements();
            }
        } else {
            showProgressView(false);

            String statusMessage = getErrorMessageFromJson(responseVerification.errorJson);
            if (statusMessage == null) {
                if (responseVerification.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                    statusMessage = mLocaleContext.getString(R.string.ui_error_incorrect_password);
                } else {
                    statusMessage = mLocaleContext.getString(R.string.ui_error_connection_error);
                }
            }

            showExceptionAsAlert(statusMessage, null);
        }
    }

    /**
     * The reset url comes from the current item, so each configured form can target its own
     * endpoint.
     */
    private void performForgotPassword(String email, String resetPasswordUrl) {
        showProgressView(true);
        mLoginViewServiceHelper.performForgotPasswordRequest(email, resetPasswordUrl, this);
    }

    /**
     * A null response is reported as a network error; on success or server error the form stays
     * open and the message is shown as the alert title.
     */
    @Override
    public void onForgotPasswordFinished(ForgotPasswordResponse response) {
        showProgressView(false);

        if (response == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (response.isSuccess()) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_forgot_email_success), null);
        } else {
            showExceptionAsAlert(response.getError(), null);
        }
    }

    /**
     * The result arrives in onRegistrationFinished on this activity.
     */
    private void performRegister(HashMap<String, String> fieldValues, String registerUrl) {
        showProgressView(true);
        mLoginViewServiceHelper.performRegisterUserRequest(fieldValues, registerUrl, this);
    }

    /**
     * On success the returned username and password are stored as basic authorization and the
     * activity finishes at once, without the entitlement refresh used by sign-in.
     */
    @Override
    public void onRegistrationFinished(RegistrationResponse response) {
        showProgressView(false);

        if (response == null) {
            showExceptionAsAlert(mLocaleContext.getString(R.string.ui_network_error), null);
            return;
        }

        if (response.isSuccess()) {
            String basicAuthorization = NetworkUtils.encodeBasicAuthorization(response.getUsername(), response.getPassword());
            mUserProfile.setBasicAuthorization(basicAuthorization);

            finishWithOkResult();
        } else {
            showExceptionAsAlert(response.getError(), null);
        }
    }

    /**
     * Returns the launching intent as result data, so the caller gets back the extras it sent.
     */
    public void finishWithOkResult() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The result is handled in onActivityResult, where the web view's login result code with data
     * is parsed as a sign-in URL.
     */
    private void openWebViewActivity(String path, String title) {
        // request code of the web view activity
        startActivityForResult(WebViewActivity.intent(this, path, title), WebViewActivity.KEY_LOGIN_REQUEST_CODE);
    }

    /* UI related */
    public void showProgressView(final boolean show) {
        // Cross-fades the form and the progress view over the platform's short animation time.
        // Each view's visibility is set right away and set again to the same value when its alpha
        // animation ends, so the final state always matches show.
        int integer = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(integer).alpha((float) (show ? 0 : 1)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // empty Progress text view
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        // Cleared only when showing, so the caller must set any progress text after this call.
        if (show) {
            mProgressTextView.setText("");
        }

        mProgressView.animate().setDuration(integer).alpha((float) (show ? 1 : 0)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * The message becomes the dialog title; details are added only when the exception has a
     * localized message, prefixed with the error code label. Exceptions from building or showing
     * the dialog are logged instead of thrown, so a failed alert never ends the activity.
     */
    public void showExceptionAsAlert(String message, Exception exception) {
        String details = null;
        if (exception != null) {
            String errorDescription = exception.getLocalizedMessage();
            if (errorDescription != null) {
                details = mLocaleContext.getString(R.string.ui_error_code) + ": " + errorDescription;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setMessage(details);
        builder.setCancelable(true);
        builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);

        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.error(e);
        }
    }
}
