/*
 * Builds the settings screen of the library app and keeps it in step with the user's profile and
 * app configuration. The fragment inflates a scrollable layout, sets its localized texts, and
 * hands the view to a nested Controller. The Controller looks up each settings card, turns each
 * one on or off from UserProfile and AppConfig data, wires the zoom, offline-download and storage
 * toggles, and sends button clicks to a SettingsPageInteractor. Storage lookups run on a
 * background executor and post their results back through a main-thread executor. The Controller
 * redraws the cards when the app config changes, when the stored username preference changes, or
 * when a storage change is cancelled.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.editions.internal.model.PublisherData;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.io.model.SettingsViewGroup;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.service.AppConfigUpdater;
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.library.util.UiStringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SettingsPageFragment extends Fragment implements ScrollableFragment {

    /**
     * Created in onCreateView; stays null until the view exists, so onDestroy checks it before
     * forwarding.
     */
    @Nullable public Controller mController;
    /**
     * Resolved once when the fragment is constructed; both translate and the Controller read
     * strings through this same context.
     */
    @NonNull public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * The inflated root view itself, kept so resetScroll can scroll it; null before onCreateView.
     */
    @Nullable public NestedScrollView mScrollView;
    @Nullable public UserProfile mUserProfile;

    /**
     * Divides the byte count by 1024 three times and keeps two decimals, e.g. 5368709120 bytes
     * gives "5.00". Locale.US makes the decimal separator a dot whatever the device language is.
     * File.getFreeSpace returns 0 for a path that names no partition, which gives "0.00".
     */
    public static String formattedFreeSpaceInGigabytes(@NonNull File file) {
        double freeSpaceInGigaBytes = file.getFreeSpace() / 1024.0 / 1024.0 / 1024.0;
        return String.format(Locale.US, "%.2f", freeSpaceInGigaBytes);
    }

    public static SettingsPageFragment newInstance() {
        return new SettingsPageFragment();
    }

    /**
     * Fills the static labels with strings from mLocaleContext. It expects the layout to contain
     * every ID used here; a missing one makes the cast call fail with a NullPointerException.
     */
    private void translate(@NonNull View view) {
        ((TextView) view.findViewById(R.id.purchases_title)).setText(mLocaleContext.getString(R.string.ui_purchases_card_title));
        ((Button) view.findViewById(R.id.restore_button)).setText(mLocaleContext.getString(R.string.ui_restore_button_title));

        // The sign-in title depends on the profile, so it is skipped while mUserProfile is still
        // null and keeps its layout text.
        TextView textView = view.findViewById(R.id.sign_in_title);
        if (mUserProfile != null) {
            textView.setText(UiStringHelper.getSignInTitle(mLocaleContext, mUserProfile));
        }

        ((Button) view.findViewById(R.id.sign_in_button)).setText(mLocaleContext.getString(R.string.ui_sign_in_button_title));
        ((Button) view.findViewById(R.id.switch_account_button)).setText(mLocaleContext.getString(R.string.ui_switch_organizations_button_title));
        ((Button) view.findViewById(R.id.sign_out_button)).setText(mLocaleContext.getString(R.string.ui_sign_out_button_title));
        ((TextView) view.findViewById(R.id.push_notification_settings_title)).setText(mLocaleContext.getString(R.string.ui_push_notifications_title));
        ((Button) view.findViewById(R.id.push_notification_settings_button)).setText(mLocaleContext.getString(R.string.ui_manage_push_notifications));
        ((TextView) view.findViewById(R.id.zoom_level_title)).setText(mLocaleContext.getString(R.string.ui_zoom_level));
        ((TextView) view.findViewById(R.id.zoom_level_description)).setText(mLocaleContext.getString(R.string.ui_zoom_level_description));
        ((TextView) view.findViewById(R.id.offline_download_mode_title)).setText(mLocaleContext.getString(R.string.ui_offline_download_mode));
        ((TextView) view.findViewById(R.id.offline_download_mode_description)).setText(mLocaleContext.getString(R.string.ui_offline_download_mode_description));
        ((TextView) view.findViewById(R.id.data_storage_title)).setText(mLocaleContext.getString(R.string.ui_data_storage_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToParent false; the fragment framework attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.m_fragment_settings_page, container, false);
        // A fresh profile is built for each view creation and shared with the Controller, so both
        // read the same state.
        mUserProfile = UserProfile.newInstance(getActivity());
        // getActivity() must be non-null here; the Controller throws IllegalArgumentException for
        // a null activity, and IllegalStateException if any required card is missing from the
        // layout.
        mController = new Controller(
            view,
            getActivity(),
            mLocaleContext,
            mUserProfile,
            LibrarySyncHolder.INSTANCE.librarySync(),
            AppConfigUpdaterHolder.INSTANCE.appConfigUpdater(),
            inflater
        );

        // Runs after the Controller is built, so the Controller's card setup and these label texts
        // both apply to the same view.
        translate(view);

        // The layout's root must be a NestedScrollView, or this cast throws ClassCastException.
        mScrollView = (NestedScrollView) view;

        return view;
    }

    @Override
    public void onDestroy() {
        // onDestroy can run without onCreateView ever having built a Controller, so the null check
        // avoids a crash.
        if (mController != null) {
            mController.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void resetScroll() {
        // The deltas are the negatives of the current offsets, so the view animates back to (0, 0)
        // over 250 ms; nothing happens before a view exists.
        if (mScrollView != null) {
            // Scroll back to the top
            mScrollView.smoothScrollBy(0 - mScrollView.getScrollX(), 0 - mScrollView.getScrollY(), 250);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a change to visible is reported as the user opening settings; a change to hidden
        // does nothing.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings();
        }
    }

    /**
     * Lets a storage change report that it was abandoned; the Controller passes its refresh
     * method, so the toggle is redrawn from the stored location.
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Owns every settings card of one inflated view and stays registered as the profile's
     * app-config listener and as a shared-preference listener. The views it collects in the
     * constructor are reused by each refresh, and refresh re-applies all visibility and toggle
     * state from the current profile.
     */
    public static class Controller implements View.OnClickListener, UserProfile.AppConfigListener, SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Zoom toggle indices, in the order the three buttons are added; the selection listener
         * turns them into factors 1.0, 1.5 and 2.0.
         */
        public static final int ZOOM_LEVEL_DEFAULT = 0;
        public static final int ZOOM_LEVEL_LARGE = 1;
        public static final int ZOOM_LEVEL_DOUBLE = 2;

        /**
         * Offline-download toggle indices. setOfflineDownloadModeSelection uses the mode's
         * getValue() as the index, so these must match that numbering.
         */
        public static final int OFFLINE_DOWNLOAD_MODE_NEVER = 0;
        public static final int OFFLINE_DOWNLOAD_MODE_WIFI = 1;
        public static final int OFFLINE_DOWNLOAD_MODE_ALWAYS = 2;

        /**
         * Storage toggle indices, matching the internal-then-external button order in
         * configureSubviews.
         */
        public static final int DATA_STORAGE_INTERNAL = 0;
        public static final int DATA_STORAGE_EXTERNAL = 1;

        @NonNull public final Context mContext;
        @NonNull public final LocaleContext mLocaleContext;
        @NonNull public final UserProfile mUserProfile;
        @NonNull public final SettingsPageInteractor mSettingsPageInteractor;
        /**
         * Every touchable found under the root view when the Controller was built, including the
         * toggle buttons that were excluded from click handling; only used for button styling.
         */
        @NonNull public final List<View> mButtons;
        @NonNull public final View mPurchasesCardView;
        @NonNull public final View mSignInCardView;
        @NonNull public final View mAccountCardView;
        @NonNull public final View mZoomLevelSelectionCardView;
        @NonNull public final View mDataStorageSelectionCardView;
        @NonNull public final View mPushNotificationsCardView;
        @NonNull public final View mOfflineDownloadMode;
        @NonNull public final View mPrivacyPolicyConsentCardView;
        @NonNull public final View mAlphaSettingsCardView;

        /**
         * Runs UI updates that follow the background storage checks on the main thread.
         */
        public Executor mMainThreadExecutor = UiThreadExecutor.INSTANCE;
        /**
         * Single-threaded, so the storage-directory lookup and the free-space reads queued by
         * configureSubviews run one at a time in the order they were submitted.
         */
        public Executor mFileSystemExecutor = Executors.newSingleThreadExecutor();

        /**
         * Finds and checks each required card, inserts any extra settings groups, writes the
         * version text, collects the buttons, and only then runs the first configureSubviews and
         * registers for updates.
         */
        @SuppressLint("SetTextI18n")
        public Controller(@NonNull View rootView, @NonNull Activity activity, @NonNull LocaleContext localeContext, @NonNull UserProfile userProfile, LibrarySync librarySync, AppConfigUpdater appConfigUpdater, LayoutInflater inflater) {
            // Only the root view and the activity are checked here; the other @NonNull parameters
            // are used as given.
            if (rootView == null || activity == null) {
                throw new IllegalArgumentException("no parameters can be null");
            }

            mSettingsPageInteractor = new SettingsPageInteractor(activity, librarySync, appConfigUpdater);
            mUserProfile = userProfile;
            mLocaleContext = localeContext;

            // Touchables inside toggle cards go here so that getFilteredButtons leaves them out of
            // the Controller's click handling; the toggles handle their own selection.
            List<View> extraGroupsButtons = new ArrayList<>();

            // Each required card is looked up the same way: a missing ID in the layout throws
            // IllegalStateException instead of failing later on a null view.
            View purchasesCardView = rootView.findViewById(R.id.purchases_card_view);
            if (purchasesCardView == null) {
                throw new IllegalStateException("purchasesCardView cannot be null");
            }
            mPurchasesCardView = purchasesCardView;

            View signInCardView = rootView.findViewById(R.id.sign_in_card_view);
            if (signInCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            }
            mSignInCardView = signInCardView;

            View accountCardView = rootView.findViewById(R.id.account_card_view);
            if (accountCardView == null) {
                throw new IllegalStateException("signInCardView cannot be null");
            }
            mAccountCardView = accountCardView;

            View zoomLevelSelectionCardView = rootView.findViewById(R.id.zoom_level_selection);
            if (zoomLevelSelectionCardView == null) {
                throw new IllegalStateException("zoomLevelSelectionCard cannot be null");
            }
            mZoomLevelSelectionCardView = zoomLevelSelectionCardView;
            // The zoom card is collected before configureSubviews can hide it, so its toggle
            // buttons are excluded from click handling even when the card is later shown.
            extraGroupsButtons.addAll(mZoomLevelSelectionCardView.getTouchables());

            View offlineDownloadMode = rootView.findViewById(R.id.offline_download_mode);
            if (offlineDownloadMode == null) {
                throw new IllegalStateException("offlineDownloadMode cannot be null");
            }
            mOfflineDownloadMode = offlineDownloadMode;
            extraGroupsButtons.addAll(mOfflineDownloadMode.getTouchables());

            // Extra groups from the profile's settings configuration are added only when both the
            // configuration and its group array are present.
            SettingsViewConfiguration settingsViewConfiguration = userProfile.getSettingsViewConfiguration();
            if (settingsViewConfiguration != null) {
                SettingsViewGroup[] extraSettingsGroups = settingsViewConfiguration.getExtraGroups();
                if (extraSettingsGroups != null) {
                    ViewGroup parentViewGroup = rootView.findViewById(R.id.settings_card_container);
                    // Extra cards go right after the zoom card. If the zoom card were not a direct
                    // child of the container, indexOfChild would return -1 and they would be
                    // inserted at position 0.
                    int positionAfterZoomLevelSettings = parentViewGroup.indexOfChild(mZoomLevelSelectionCardView) + 1;
                    // The returned cards' touchables join the excluded list, so their controls are
                    // not routed to onClick.
                    List<View> cardViews = SettingsExtraGroupsConfigurator.configureExtraGroups(extraSettingsGroups, parentViewGroup, positionAfterZoomLevelSettings, inflater);
                    for (View cardView : cardViews) {
                        extraGroupsButtons.addAll(cardView.getTouchables());
                    }
                }
            }

            // Looked up after the extra groups are inserted; its touchables are excluded in the
            // same way as the other toggle cards.
            View dataStorageSelectionCardView = rootView.findViewById(R.id.data_storage_selection);
            if (dataStorageSelectionCardView == null) {
                throw new IllegalStateException("dataStorageSelectionCard cannot be null");
            }
            mDataStorageSelectionCardView = dataStorageSelectionCardView;
            extraGroupsButtons.addAll(mDataStorageSelectionCardView.getTouchables());

            View pushNotificationsCardView = rootView.findViewById(R.id.push_notification_settings_button_card);
            if (pushNotificationsCardView == null) {
                throw new IllegalStateException("pushNotificationSettingsCardView cannot be null");
            }
            mPushNotificationsCardView = pushNotificationsCardView;

            View privacyPolicyConsentCardView = rootView.findViewById(R.id.settings_privacy_policy_consent_container);
            if (privacyPolicyConsentCardView == null) {
                throw new IllegalStateException("privacyPolicyConsentContainer cannot be null");
            }
            mPrivacyPolicyConsentCardView = privacyPolicyConsentCardView;

            View alphaSettingsCardView = rootView.findViewById(R.id.settings_alpha_build_utils_container);
            if (alphaSettingsCardView == null) {
                throw new IllegalStateException("alphaSettingsContainer cannot be null");
            }
            mAlphaSettingsCardView = alphaSettingsCardView;

            // Checked for presence but not stored. It only receives its text here and gets its
            // click listener through getFilteredButtons, which onClick maps to the legal
            // information screen.
            TextView appVersionTextView = rootView.findViewById(R.id.app_version_text_view);
            if (appVersionTextView == null) {
                throw new IllegalStateException("appVersionTextView cannot be null");
            }

            // A NameNotFoundException for the app's own package is only logged, and the version
            // text then keeps its layout value.
            try {
                PackageManager packageManager = activity.getPackageManager();
                String packageName = activity.getPackageName();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                String v = packageInfo.versionName;

                // Always non-empty, so the first branch runs: substring(0, 4) of "HEAD" gives
                // "(HEAD)".
                String secondPart = "HEAD";
                if (!TextUtils.isEmpty(secondPart)) {
                    secondPart = "(" + secondPart.substring(0, 4) + ")";
                } else {
                    secondPart = "";
                }

                String legalTitle = mLocaleContext.getString(R.string.ui_legal_notices);
                // Gives two lines, e.g. "Version 2.1 (HEAD)" and then the localized legal-notices
                // title.
                SpannableString inner = new SpannableString("Version " + v + " " + secondPart + "\n" + legalTitle);

                // Starts one character before the title so the underline also covers the newline.
                // With a title of length 5 and a total length of 24, the span is 18 to 24.
                int spanStart = inner.length() - legalTitle.length() - 1;
                int spanEnd = inner.length();

                inner.setSpan(new UnderlineSpan(), spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                appVersionTextView.setText(inner);
            } catch (PackageManager.NameNotFoundException e) {
                Log.error(e);
            }

            // Every touchable outside the excluded list gets this Controller as its click
            // listener; the returned list still contains all touchables.
            mButtons = getFilteredButtons(this, rootView, extraGroupsButtons);

            // Must be set before configureSubviews, which passes mContext when it counts preview
            // accounts.
            mContext = activity;
            configureSubviews();
            // Registered after the first configuration, so later app-config updates call refresh
            // on views that are already set up.
            mUserProfile.addAppConfigListener(this);

            PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Turns toggle index 0 or 1 into a storage change through the interactor. Any other index
         * is ignored, and the cancel callback is handed on unchanged.
         */
        public static MultiToggle.SelectionListener dataStorageListener(final UserProfile userProfile, final SettingsPageInteractor interactor, final CancelCallback cancelCallback) {
            return (selectedIndex) -> {
                switch (selectedIndex) {
                    case DATA_STORAGE_INTERNAL:
                        interactor.setStorageLocation(userProfile, StorageOption.INTERNAL, cancelCallback);
                        break;
                    case DATA_STORAGE_EXTERNAL:
                        interactor.setStorageLocation(userProfile, StorageOption.EXTERNAL, cancelCallback);
                        break;
                }
            };
        }

        /**
         * Static, so the constructor can call it before mButtons is assigned; membership in
         * ignoreViews is tested with List.contains, which compares by equals.
         */
        @NonNull
        public static List<View> getFilteredButtons(@NonNull Controller listener, @NonNull View parentView, @NonNull List<View> ignoreViews) {
            // Read from the whole tree, so this includes the toggle and extra-group controls that
            // the loop then skips.
            List<View> buttons = parentView.getTouchables();

            for(View v: buttons) {
                if (ignoreViews.contains(v)) {
                    continue;
                }
                v.setOnClickListener(listener);
            }

            return buttons;
        }

        /**
         * A topic with a non-null name counts as user-visible; an empty topic array returns false
         * and hides the push card.
         */
        public static boolean hasUserVisibleTopics(@NonNull PushNotificationsConfiguration configuration) {
            PushNotificationTopic[] topics = configuration.getTopics();
            for (int i = 0; i < topics.length; i++) {
                PushNotificationTopic topic = topics[i];
                if (topic.getName() != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Saves the chosen offline-download mode on the profile and records it for analytics.
         */
        public static MultiToggle.SelectionListener offlineDownloadModeListener(@NonNull UserProfile userProfile) {
            return selectedIndex -> {
                // WIFI and ALWAYS ask the current feeds to preload straight away, before the mode
                // is saved; preloading is skipped if no factory is registered.
                if (selectedIndex != OFFLINE_DOWNLOAD_MODE_NEVER) {
                    //if the user enabled the download, start downloading now.
                    NewsFeedProviderFactory factory = NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
                    if (factory != null) {
                        factory.preloadCurrentFeeds();
                    }
                }

                NewsOfflineDownloadMode mode = NewsOfflineDownloadMode.NEVER;
                switch (selectedIndex) {
                    case OFFLINE_DOWNLOAD_MODE_NEVER:
                        mode = NewsOfflineDownloadMode.NEVER;
                        break;
                    case OFFLINE_DOWNLOAD_MODE_WIFI:
                        mode = NewsOfflineDownloadMode.WIFI;
                        break;
                    case OFFLINE_DOWNLOAD_MODE_ALWAYS:
                        mode = NewsOfflineDownloadMode.ALWAYS;
                        break;
                    // An index outside the three modes leaves without recording analytics or
                    // changing the profile.
                    default:
                        return;
                }
                SettingsPageAnalyticsHelper.onOfflineDownloadSettingChanged(mode);

                userProfile.setNewsOfflineDownloadMode(mode);
            };
        }

        /**
         * Passes the Controller's own fields into the parameterized version, so each refresh
         * applies the same cards and current profile state.
         */
        private void configureSubviews() {
            configureSubviews(
                this,
                mAccountCardView,
                mButtons,
                mContext,
                mDataStorageSelectionCardView,
                mLocaleContext,
                mPurchasesCardView,
                mSettingsPageInteractor,
                mSignInCardView,
                mPushNotificationsCardView,
                mUserProfile,
                mZoomLevelSelectionCardView,
                mPrivacyPolicyConsentCardView,
                mOfflineDownloadMode,
                mAlphaSettingsCardView
            );
        }

        /**
         * Re-runs every visibility and content decision from the current UserProfile and
         * AppConfig. Because refresh calls it again, each step sets both the shown and the hidden
         * state instead of only changing one. The storage card is finished asynchronously on the
         * two executors.
         */
        private void configureSubviews(
            final View.OnClickListener onClickListener,
            @NonNull View accountCardView,
            @NonNull List<View> buttons,
            @NonNull final Context context,
            @NonNull View dataStorageSelectionCardView,
            @NonNull final LocaleContext localeContext,
            @NonNull View purchasesCardView,
            @NonNull final SettingsPageInteractor settingsPageInteractor,
            @NonNull View signInCardView,
            @NonNull View pushNotificationsCardView,
            @NonNull final UserProfile userProfile,
            @NonNull View zoomLevelSelectionCardView,
            @NonNull final View privacyPolicyConsentCardView,
            @NonNull final View offlineDownloadModeCardView,
            @NonNull final View alphaSettingsCardView
        ) {
            // Read once for styling; the accent colour of each toggle is read again through the
            // profile below.
            ColorConfiguration colorsConfig = userProfile.getUIConfiguration().getColorsConfiguration();

            for(View v: buttons) {
                // Switch is a subclass of Button, so it is excluded explicitly and keeps its own
                // look.
                if((v instanceof Button) && !(v instanceof Switch)) {
                    Button button = (Button) v;
                    UiConfiguration uiConfig = userProfile.getUIConfiguration();
                    colorsConfig.setButtonStyleNormal(button, uiConfig.getButtonStyle(false));
                }
            }

            // The purchases card is shown only when in-app purchases are enabled on the profile.
            if (!userProfile.isIapEnabled()) {
                purchasesCardView.setVisibility(View.GONE);
            } else {
                purchasesCardView.setVisibility(View.VISIBLE);
            }

            // The push card is shown only when a configuration exists and at least one of its
            // topics has a name; otherwise it stays hidden.
            boolean pushNotificationsConfigExists = userProfile.getPushNotificationsConfiguration() != null;
            boolean showPushNotificationsCard = pushNotificationsConfigExists && hasUserVisibleTopics(userProfile.getPushNotificationsConfiguration());
            if (showPushNotificationsCard) {
                pushNotificationsCardView.setVisibility(View.VISIBLE);
                pushNotificationsCardView.findViewById(R.id.push_notification_settings_button).setOnClickListener(onClickListener);
            } else {
                pushNotificationsCardView.setVisibility(View.GONE);
            }

            // A null app config hides the zoom, offline-download and consent cards, since every
            // flag below then reads false.
            AppConfig appConfig = userProfile.getAppConfig();
            final boolean canChangeOfflineDownloadSetting = (appConfig != null) && !(appConfig.shouldHideNewsDownloadSettings);
            final boolean canChangeZoom = (appConfig != null) && appConfig.isUserZoomAdjustEnabled;
            final boolean canAccessSettings = (appConfig != null) && appConfig.isMaggioEnabled();
            final boolean isPreview = LibraryDeployment.isPreview();
            // The zoom card needs settings access, plus either user zoom enabled or a preview
            // deployment. For example, a preview build with zoom disabled still shows it when
            // access is enabled.
            final boolean showZoomLevelCard = canAccessSettings && (canChangeZoom || isPreview);
            if (showZoomLevelCard) {
                zoomLevelSelectionCardView.setVisibility(View.VISIBLE);
                MultiToggle multiToggleLevel = zoomLevelSelectionCardView.findViewById(R.id.zoom_level_toggle);
                multiToggleLevel.setToggleButtons(
                    localeContext.getString(R.string.ui_zoom_level_default),
                    localeContext.getString(R.string.ui_zoom_level_large),
                    localeContext.getString(R.string.ui_zoom_level_double)
                );

                multiToggleLevel.setSelectionListener(zoomLevelSelectionListener(userProfile));
                multiToggleLevel.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                setZoomLevelSelection(mUserProfile, multiToggleLevel);
            } else {
                zoomLevelSelectionCardView.setVisibility(View.GONE);
            }

            // The offline card is shown unless the config asks to hide news download settings. The
            // toggle is set to the stored mode, then the listener is attached.
            if (canChangeOfflineDownloadSetting) {
                offlineDownloadModeCardView.setVisibility(View.VISIBLE);
                MultiToggle multiToggleDownloadMode = offlineDownloadModeCardView.findViewById(R.id.offline_download_mode_toggle);
                multiToggleDownloadMode.setToggleButtons(
                    localeContext.getString(R.string.ui_offline_download_mode_never),
                    localeContext.getString(R.string.ui_offline_download_mode_wifi),
                    localeContext.getString(R.string.ui_offline_download_mode_always)
                );

                multiToggleDownloadMode.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                setOfflineDownloadModeSelection(userProfile, multiToggleDownloadMode);
                multiToggleDownloadMode.setSelectionListener(offlineDownloadModeListener(userProfile));
            } else {
                offlineDownloadModeCardView.setVisibility(View.GONE);
            }

            // The SD-card directory is resolved off the main thread; the result is then applied to
            // the toggle on the main thread.
            mFileSystemExecutor.execute(() -> {
                final File file = StorageOption.sdCardFilesDir(context);

                mMainThreadExecutor.execute(() -> {
                    // A null directory means no external storage option, so the whole storage card
                    // is hidden.
                    if (file != null) {
                        MultiToggle multiToggleDataStorage = dataStorageSelectionCardView.findViewById(R.id.data_storage_toggle);
                        multiToggleDataStorage.setToggleButtons(
                                localeContext.getString(R.string.ui_data_storage_internal),
                                localeContext.getString(R.string.ui_data_storage_external)
                        );

                        // Controller.this::refresh is the cancel callback, so a cancelled storage
                        // change redraws the toggle to the stored location.
                        multiToggleDataStorage.setSelectionListener(dataStorageListener(userProfile, settingsPageInteractor, Controller.this::refresh));
                        multiToggleDataStorage.setSelectedIndicatorColor(userProfile.getUIConfiguration().getColorsConfiguration().getColorAccent());
                        // Any location other than INTERNAL selects the external button.
                        boolean isSelectedInternalStorage = (userProfile.storageLocation() == StorageOption.INTERNAL);
                        multiToggleDataStorage.setSelected(isSelectedInternalStorage ? DATA_STORAGE_INTERNAL : DATA_STORAGE_EXTERNAL);

                        // Free space on both locations is read on the file-system executor and
                        // then shown in the description on the main thread.
                        mFileSystemExecutor.execute(() -> {
                            String freeSpaceInternal = formattedFreeSpaceInGigabytes(context.getFilesDir());
                            String freeSpaceExternal = formattedFreeSpaceInGigabytes(file);

                            mMainThreadExecutor.execute(() -> {
                                ((TextView) dataStorageSelectionCardView.findViewById(R.id.data_storage_description)).setText(localeContext.getString(R.string.ui_data_storage_description, freeSpaceInternal, freeSpaceExternal));
                            });
                        });
                    } else {
                        dataStorageSelectionCardView.setVisibility(View.GONE);
                    }
                });
            });

            // Sign-in needs login enabled and a login view configuration for this locale; a
            // preview deployment shows it regardless.
            boolean showSignIn = (userProfile.isUserLoginEnabled() && userProfile.getLoginViewConfiguration(localeContext) != null) || LibraryDeployment.isPreview();
            if (!showSignIn) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.GONE);
            } else if(userProfile.isAuthenticated()) {
                signInCardView.setVisibility(View.GONE);
                accountCardView.setVisibility(View.VISIBLE);
                TextView accountTitle = accountCardView.findViewById(R.id.account_title);
                String userName = userProfile.getUserName();
                // A username starting with the external-auth key has that key replaced by the
                // localized prefix plus a space.
                if (!TextUtils.isEmpty(userName) && userName.startsWith("fi.selbenix.maggio.library.UserProfile.extauth")) {
                    userName = userName.replace("fi.selbenix.maggio.library.UserProfile.extauth", localeContext.getString(R.string.ui_external_authenticator_prefix) + " ");
                }
                // A stored publisher display name takes priority over the username for the account
                // title.
                PublisherData storedPublisherData = userProfile.publisherDataStore.getPublisherData();
                if ((storedPublisherData != null) && (storedPublisherData.getPublisherDisplayName() != null)) {
                    accountTitle.setText(storedPublisherData.getPublisherDisplayName());
                } else {
                    accountTitle.setText(userName);
                }
                View switchAccountButton = accountCardView.findViewById(R.id.switch_account_button);
                // Switching accounts is offered only in preview deployments, and only when the
                // stored auth response lists more than one account.
                if (LibraryDeployment.isPreview()) {
                    if (userProfileHasMoreThanOneAccount(mContext, userProfile)) {
                        switchAccountButton.setVisibility(View.VISIBLE);
                    } else {
                        switchAccountButton.setVisibility(View.GONE);
                    }
                } else {
                    switchAccountButton.setVisibility(View.GONE);
                }
            } else {
                signInCardView.setVisibility(View.VISIBLE);
                accountCardView.setVisibility(View.GONE);
            }

            // When shown, the consent card's title and button text come straight from the app
            // config.
            boolean showConsent = (appConfig != null) && (appConfig.getConsentUIConfig() != null);
            if (showConsent) {
                privacyPolicyConsentCardView.setVisibility(View.VISIBLE);

                String title = appConfig.getConsentUIConfig().getTitle();
                String change = appConfig.getConsentUIConfig().getChangeButtonTitle();

                TextView titleTextView = privacyPolicyConsentCardView.findViewById(R.id.privacy_policy_consent_title);
                Button changeButton = privacyPolicyConsentCardView.findViewById(R.id.change_privacy_policy_consent_button);

                titleTextView.setText(title);
                changeButton.setText(change);
            } else {
                privacyPolicyConsentCardView.setVisibility(View.GONE);
            }

            // The debug card appears only in alpha builds; its send button is routed to onClick
            // through getFilteredButtons.
            if (AlphaBuildSettings.INSTANCE.isAlphaBuild()) {
                alphaSettingsCardView.setVisibility(View.VISIBLE);

                TextView alphaTitleTextView = alphaSettingsCardView.findViewById(R.id.alpha_build_utils_title);
                Button sendDebugInfoButton = alphaSettingsCardView.findViewById(R.id.send_debug_info_button);

                String alphaTitle = localeContext.getString(R.string.ui_alpha_build_settings);
                String sendDebugInfoTitle = localeContext.getString(R.string.ui_send_debug_info_button);

                alphaTitleTextView.setText(alphaTitle);
                sendDebugInfoButton.setText(sendDebugInfoTitle);
            } else {
                alphaSettingsCardView.setVisibility(View.GONE);
            }
        }

        /**
         * Parses the auth response stored under the preview key. Invalid JSON or a null list
         * returns false, and so does a list with zero or one account.
         */
        public static boolean userProfileHasMoreThanOneAccount(Context context, @NonNull UserProfile userProfile) {
            String authResponse = userProfile.getString("preview.authResponse");
            try {
                List<Account> accounts = Account.accountsFrom(authResponse, context);
                return (accounts != null) && (accounts.size() > 1);
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Maps toggle index 0, 1 or 2 to zoom factor 1.0, 1.5 or 2.0; any other index leaves the
         * factor unchanged.
         */
        public static MultiToggle.SelectionListener zoomLevelSelectionListener(@NonNull UserProfile userProfile) {
            return (selectedIndex) -> {
                switch(selectedIndex) {
                    case ZOOM_LEVEL_DEFAULT:
                        userProfile.setZoomFactor(1.0f);
                        break;
                    case ZOOM_LEVEL_LARGE:
                        userProfile.setZoomFactor(1.5f);
                        break;
                    case ZOOM_LEVEL_DOUBLE:
                        userProfile.setZoomFactor(2.0f);
                        break;
                }
            };
        }

        /**
         * Uses the enum's getValue() directly as the toggle index.
         */
        public static void setOfflineDownloadModeSelection(@NonNull UserProfile userProfile, MultiToggle multiToggle) {
            multiToggle.setSelected(userProfile.newsOfflineDownloadMode().getValue());
        }

        /**
         * Picks the nearest of the three preset factors, with the cut-offs at the midpoints 1.25
         * and 1.75. For example, a stored 1.3 selects LARGE and 1.8 selects DOUBLE.
         */
        public static void setZoomLevelSelection(@NonNull UserProfile userProfile, MultiToggle multiToggleView) {
            float zoomLevel = userProfile.getZoomFactor();
            if (zoomLevel <= 1.25f) {
                multiToggleView.setSelected(Controller.ZOOM_LEVEL_DEFAULT);
            } else if (zoomLevel <= 1.75f) {
                multiToggleView.setSelected(Controller.ZOOM_LEVEL_LARGE);
            } else {
                multiToggleView.setSelected(Controller.ZOOM_LEVEL_DOUBLE);
            }
        }

        /**
         * Re-applies the full configuration, including a new background storage check.
         */
        private void refresh() {
            configureSubviews();
        }

        @Override
        public void onAppConfigUpdated() {
            refresh();
        }

        /**
         * Dispatches on view ID; clicks from views with any other ID are ignored.
         */
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.restore_button) {
                mSettingsPageInteractor.doRestorePurchases();
            } else if (id == R.id.sign_out_button) {
                mSettingsPageInteractor.doSignOut(mUserProfile);
            } else if (id == R.id.sign_in_button) {
                mSettingsPageInteractor.doSignIn();
            } else if (id == R.id.switch_account_button) {
                mSettingsPageInteractor.doSwitchAccounts();
            } else if (id == R.id.app_version_text_view) {
                mSettingsPageInteractor.openLegalInformationActivity();
            } else if (id == R.id.change_privacy_policy_consent_button) {
                mSettingsPageInteractor.doShowPrivacyPolicy();
            } else if (id == R.id.push_notification_settings_button) {
                mSettingsPageInteractor.doShowPushNotificationSettings();
            } else if (id == R.id.send_debug_info_button) {
                mSettingsPageInteractor.doSendDebugInfo();
            }
        }

        /**
         * Only the interactor is notified; the listener registrations made in the constructor are
         * left as they are.
         */
        public void onDestroy() {
            mSettingsPageInteractor.onDestroy();
        }

        /**
         * Only a change to the stored username redraws the cards, because it changes the account
         * title shown.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("fi.selbenix.maggio.library.UserProfile.USERNAME".equals(key)) {
                refresh();
            }
        }
    }
}
