/*
 * Runs the library screen of the reader. It builds the privacy-policy, welcome, sign-in and
 * paywall presenters, moves an issue the user picks through an access check to download and
 * opening, and reacts to local sync broadcasts and app-config updates. onCreate registers this
 * activity with several shared holders and publishes a LibraryViewController through a
 * BehaviorSubject each time a config selection arrives; later navigation requests wait on that
 * subject's first value. A selection sets mSelectedIssue, then openIssue downloads it, retries it
 * through the handler while a sync is hinted, or routes to the detail view or sign-in. Download
 * readiness arrives in onIssueReady, which starts the reading activity only for the issue held in
 * mOpeningIssue.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.keskisuomalainen.areader.R;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.analytics.IssueAnalyticsInformation;
import fi.selbenix.maggio.library.analytics.IssueEventDecorator;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleOpener;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.notifications.NotificationIntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.disposables.Disposable;
import fi.selbenix.rxjava.functions.Consumer;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Receives callbacks from the sign-in, issue grid, springboard, downloader and app-config sources;
 * the public fields below hold the selection and opening state that these entry points read and
 * update between them, and LibraryActivityHandler is given this instance to act on delayed
 * messages.
 */
public class LibraryActivity extends OrientationControlActivity
        implements SignInCallbacks, IssueCallbacks, SpringboardCallbacks,
        IssueDownloader.DownloadCallbacks, UserProfile.AppConfigListener, IssueSync {
    /**
     * Bundle key for the issue URI when arguments are built after a purchase result.
     */
    public static final String KEY_SELECTED_ISSUE = "selectedIssue";

    /**
     * Delay in milliseconds used both to retry opening an issue while a sync is hinted and to
     * defer finish() after a cancelled preview sign-in.
     */
    public static final long WAIT_SYNC_COMPLETE_MILLIS = 500L;

    @NonNull public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public UserProfile mUserProfile;
    public LocalBroadcastManager mBroadcastManager;
    public PurchaseManager mPurchaseManager;
    /**
     * Set by SYNC_START and cleared by SYNC_END broadcasts and on each onResume; openIssue reads
     * it to decide whether to retry an unauthorized issue later instead of showing the detail view
     * at once.
     */
    public boolean mIsInSyncHint;
    public AutomaticIapRestorer mAutomaticIapRestorer;
    @Nullable public SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;

    public IssueAccessInformationProvider mIssueAccessProvider;
    /**
     * Holds the config selector subscription made in onCreate; it is disposed in onDestroy so no
     * new view controller is built after that.
     */
    @NonNull public CompositeDisposable mDisposeBag = new CompositeDisposable();
    @Nullable public RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController = null;

    /**
     * The issue the user last asked for. downloadOrOpenIssue proceeds only for an entry whose guid
     * matches this one or the waiting purchase, and then clears it, so a stale request for another
     * issue is ignored. A successful sign-in resumes this issue and a single purchase copies it
     * into mIssueWaitingForPurchase.
     */
    public CatalogEntry mSelectedIssue;
    /**
     * The issue whose readiness onIssueReady waits for; set in downloadOrOpenIssue unless a newly
     * purchased issue is still syncing, and cleared once the reading activity starts or when a new
     * grid selection is made.
     */
    public CatalogEntry mOpeningIssue;
    public FragmentPresenter mFragmentPresenter;
    public ScreenTracker mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();

    /**
     * True from the moment a reading activity is started until the next onResume; it blocks a
     * second start in onIssueReady and tells onResume to report the closing screen.
     */
    public boolean mOpening;
    /**
     * Set when a preview user cancels sign-in, so that an onResume running before the delayed
     * finish does not start sign-in again.
     */
    public boolean mIsFinishing;

    @Nullable public UiConfiguration mUiConfiguration;

    /**
     * Receives the MSG_OPEN_ISSUE messages that openIssue queues during a sync; onPause removes
     * any still pending.
     */
    public Handler mHandler = new LibraryActivityHandler(this);

    /**
     * Set from mSelectedIssue after a purchase of type 0; onIssuesSyncCompleted opens it once the
     * sync grants access, then clears it.
     */
    public CatalogEntry mIssueWaitingForPurchase;

    @Nullable public AuthorizationTokenRefresher mAuthorizationTokenRefresher;

    @Nullable public NotificationsManager mNotificationsManager = NotificationsManagerHolder.INSTANCE.getNotificationsManager();
    @Nullable public PushNewsArticleProvider mNewsArticleProvider;
    @NonNull public NavigationCoordinatorHolder mNavigationCoordinatorHolder = NavigationCoordinatorHolder.INSTANCE;
    public NavigationCoordinator mNavigationCoordinator;
    @Nullable public NewsArticleHttpServer mPaywallHttpServer;
    @NonNull public final NewsPaywallHolder mNewsPaywallHolder = NewsPaywallHolder.INSTANCE;
    @NonNull public final AssetPackHtmlProvider mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
    @NonNull public final PurchaseManagerProvider mProductDetailManagerProvider = PurchaseManagerProvider.INSTANCE;
    public NewsArticleOpenerController newsArticleOpenerController;

    /**
     * Replays the latest LibraryViewController to late subscribers, so showIssue, showAndOpenIssue
     * and onSpringboardIssueSelected may be called before the config subscription in onCreate has
     * produced one; their firstElement() calls wait until it does.
     */
    @NonNull public BehaviorSubject<LibraryViewController> libraryViewControllerBehaviorSubject = BehaviorSubject.create();

    @NonNull public final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    @Nullable public DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();
    @NonNull public IssueCatalog mIssueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();

    /**
     * Explicit HAS_ACCESS grants access, and UNKNOWN counts as access only for an authenticated
     * user; every other result denies it, so an unauthenticated user with UNKNOWN access is sent
     * on to the detail view or sign-in.
     */
    private boolean hasAccessToIssue(CatalogEntry catalogEntry) {
        IssueAccess access = issueAccessProvider().accessToIssue(catalogEntry);
        return access == IssueAccess.HAS_ACCESS || (access == IssueAccess.UNKNOWN && mUserProfile.isAuthenticated());
    }

    /**
     * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
     * while the activity is resumed.
     */
    public BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED".equals(action)) {
                String message = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE");
                Toast.makeText(LibraryActivity.this, message, Toast.LENGTH_LONG).show();
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_START".equals(action)) {
                mIsInSyncHint = true;
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_END".equals(action)) {
                mIsInSyncHint = false;

                // Missing extras read as type 0 and failure, so a SYNC_END without a type only
                // clears the sync hint.
                int syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0);
                boolean isSuccess = intent.getBooleanExtra("fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS", false);

                // Only sync type 300 rechecks the issue waiting for a purchase, and the issues
                // JSON alert is offered only when that sync also succeeded.
                if (syncType == 300) {
                    LibraryActivity.this.onIssuesSyncCompleted();

                    if (isSuccess) {
                        showIssuesJsonAlertIfNeeded(mUserProfile);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved state may hold fragments from before the process was killed;
        // null is passed so that they are not added to the fragment manager again.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        super.onCreate(null);

        hideActionBar();

        // When the activity is already finishing, none of the wiring below runs; onDestroy
        // null-checks the fields that would have been set here.
        if (isFinishing()) {
            return;
        }

        // The ad registry is handed this activity as its context here and reset to null in
        // onDestroy.
        final AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            adViewProviderRegistry.updateContext(this);
        }

        // The profile comes first because the config, bookmarks, colours and paywall setup below
        // all read it; registering as listener routes later config changes to onAppConfigUpdated.
        mUserProfile = UserProfile.newInstance(this);
        mUserProfile.addAppConfigListener(this);
        AppConfig appConfig = mUserProfile.getAppConfig();
        // A missing app config counts as disabled.
        final boolean isMaggioEnabled = appConfig != null && appConfig.isMaggioEnabled();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The token refresher must exist before configureBookmarks, which returns without
        // configuring bookmarks when it is null. Its identifier supplier is a lambda, so the
        // identifier is read each time it is needed rather than once here.
        mAuthorizationTokenRefresher = new AuthorizationTokenRefresher(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), mUserProfile, () -> Librarian.getAuthorizationIdentifier(this));

        setContentView(R.layout.m_activity_library);
        SwipeRefreshLayout swipeRefreshView = findViewById(R.id.m_remote_data_loading_indicator);
        // The swipe layout from the content view is handed to the indicator controller, so
        // setContentView must run first.
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(swipeRefreshView, this);

        // Both read the profile created above; onAppConfigUpdated runs them again when the config
        // changes.
        configureBookmarks();
        configureUI();

        ViewGroup fragmentContainer = findViewById(R.id.m_library_fragment_container);
        // One FragmentPresenter is shared by the consent helper holder, the privacy policy
        // presenter and the navigation coordinator, so all of them place fragments in the same
        // container.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, fragmentContainer, getSupportFragmentManager());

        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);
        PrivacyPolicyPresenterInterface privacyPolicyPresenter = PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        final NewsPaywall paywall = mNewsPaywallHolder.getPaywall();

        // The restorer and notifier are created before the paywall block because the callbacks
        // built there read both fields.
        mAutomaticIapRestorer = new AutomaticIapRestorer(mUserProfile.isIapEnabled(), this);
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(this, mAutomaticIapRestorer);

        WelcomeViewPresenter welcomeViewPresenter = null;
        PurchaseFlowViewPresenter signInViewPresenter = null;
        PurchaseFlowViewPresenter paywallViewPresenter = null;

        // The paywall presenters are built only when a paywall exists and its HTML is configured.
        // Otherwise the restorer holder is configured without a purchase manager and the three
        // presenter variables stay null when handed to NavigationCoordinator.
        if (paywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            // The executor and the local HTTP server it drives are shared by every presenter built
            // below; the server is stopped in onDestroy.
            final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

            mPaywallHttpServer = new NewsArticleHttpServer(
                    null,
                    () -> NewsFeedProviderFactoryHolder.INSTANCE.getFactory().getMraidFileProvider().invoke(),
                    executorService,
                    ExecutorPool.INSTANCE.getCpuExecutor(),
                    0);
            mPaywallHttpServer.start();

            // The first callback answers true unless paywall purchases are currently being
            // restored automatically; the second passes restore results on to the notifier and
            // does nothing when it is null.
            PaywallIapContext purchaseFlowContext = new PaywallIapContext(() -> {
                return mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically();
            }, (expiredPurchases, isActivePurchaseFound) -> {
                if (mSubscriptionRestoreUiNotifier != null) {
                    mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(expiredPurchases, isActivePurchaseFound);
                }
                return null;
            });
            // Once the purchase manager is ready, paywall purchases are restored and the global
            // restorer holder is configured with it, passing true as the second argument where the
            // branch without a paywall passes false.
            mPurchaseManager = mProductDetailManagerProvider.productDetailManager(this, purchaseFlowContext, purchaseManager -> {
                if (mAutomaticIapRestorer != null) {
                    mAutomaticIapRestorer.restorePaywallPurchases(purchaseManager);
                }
                IapRestorerHolder.INSTANCE.configure(isMaggioEnabled, true, purchaseManager, () -> LibraryActivity.this);
            });

            // The welcome presenter exists only when a welcome screen file is provided.
            boolean hasWelcomeScreen = mNewsPaywallHtmlProvider.getWelcomeScreenFile() != null;
            if (hasWelcomeScreen) {
                welcomeViewPresenter = new WelcomeViewPresenter(
                        mPaywallHttpServer,
                        mNewsPaywallHtmlProvider,
                        fragmentContainer,
                        PreferenceManager.getDefaultSharedPreferences(this),
                        mPurchaseManager,
                        purchaseFlowContext,
                        paywall);
            }
            // The variable above is reassigned, so the lambda below needs this effectively final
            // copy.
            final WelcomeViewPresenter welcomeViewPresenterFinalCopy = welcomeViewPresenter;
            // The callback clears itself after its first run, so the welcome view is told about a
            // restored subscription at most once per creation of the activity.
            purchaseFlowContext.setRestoredActiveSubscriptionCallback(() -> {
                if (welcomeViewPresenterFinalCopy != null) {
                    welcomeViewPresenterFinalCopy.notifyOnRestoredPurchases();
                }
                purchaseFlowContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });

            File signInScreenFile = mNewsPaywallHtmlProvider.getSignInScreenFile();
            if (signInScreenFile != null) {
                // The access supplier is a lambda, so the sign-in screen reads the current access
                // to everything each time it asks rather than the value at creation.
                signInViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer, mNewsPaywallHtmlProvider, signInScreenFile, fragmentContainer, paywall, purchaseFlowContext, () -> issueAccessProvider().accessToEverything().getStringValue(), "");
                signInViewPresenter.setListener(new PurchaseFlowInteractor(signInViewPresenter, mPurchaseManager, purchaseFlowContext, null));
            }

            File paywallScreenPath = mNewsPaywallHtmlProvider.getPaywallScreenFile();
            // The paywall presenter also needs an issue metadata URL in the config, and its access
            // supplier always reports UNKNOWN.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null && paywallScreenPath != null) {
                paywallViewPresenter = new PurchaseFlowViewPresenter(mPaywallHttpServer, mNewsPaywallHtmlProvider, paywallScreenPath, fragmentContainer, paywall, purchaseFlowContext, () -> IssueAccess.UNKNOWN.getStringValue(), "");
                paywallViewPresenter.setListener(new PurchaseFlowInteractor(paywallViewPresenter, mPurchaseManager, purchaseFlowContext, null));
            }
        } else {
            IapRestorerHolder.INSTANCE.configure(isMaggioEnabled, false, null, () -> this);
        }

        // Any of the three paywall-related presenters may be null here, depending on the
        // configuration checks above.
        mNavigationCoordinator = new NavigationCoordinator(
                privacyPolicyPresenter,
                welcomeViewPresenter,
                signInViewPresenter,
                paywallViewPresenter,
                mFragmentPresenter
        );
        mNavigationCoordinatorHolder.setNavigationCoordinator(mNavigationCoordinator);

        // In preview deployments the action bar, when present, shows neither title nor home icon.
        if (LibraryDeployment.isPreview()) {
            final ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        // Each creation of the activity counts as one opportunity for the review prompt, when a
        // manager is configured.
        ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        // ready to present modals from UI callbacks.
        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(mNavigationCoordinator);

        // The alerts coordinator uses this activity as context until onDestroy resets it to null.
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator().setContext(this);

        // Missing tab groups give null, while missing tab configurations give an empty list, so
        // the view controller always gets a tab list but may get no groups.
        final List<TabGroupConfig> tabGroupConfigs = appConfig != null && appConfig.tabGroups != null ? java.util.Arrays.asList(appConfig.tabGroups) : null;
        final List<TabConfiguration> tabConfigs = appConfig != null && appConfig.tabConfigurations != null ? java.util.Arrays.asList(appConfig.tabConfigurations) : new ArrayList<TabConfiguration>();
        // The push news provider exists only when filtered tabs are available;
        // checkForNotificationIntent, called below, receives this field, so it must be set first.
        final TabConfiguration[] filteredTabConfigs = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (filteredTabConfigs != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(filteredTabConfigs);
        }

        if (appConfig != null && appConfig.newsConfig != null) {
            // The controller becomes the global opener factory only when news is configured;
            // otherwise the field stays null.
            newsArticleOpenerController = new NewsArticleOpenerController(this, this, appConfig.newsConfig.getArticlesLinkIdExtractorJs(), mUserProfile);
            NewsArticleOpener.Companion.setFactory(newsArticleOpenerController);
        }

        // Runs after mNewsArticleProvider and newsArticleOpenerController are set, since the
        // launch intent may ask for a news article or an issue.
        checkForNotificationIntent(appConfig);

        // Every emitted selection builds a fresh LibraryViewController; the debug spec item is
        // shown only for a Spec selection whose specification is enabled. Because the subject
        // keeps only the latest value, callers waiting on it get the current controller.
        final Disposable disposable = ConfigSelectorHolder.INSTANCE.getSpecObservable().subscribe(new Consumer<ConfigSelector.Selection>() {
            @Override
            public void accept(ConfigSelector.Selection selection) {
                boolean showDebugSpecItem = false;
                if (selection instanceof ConfigSelector.Selection.Spec) {
                    final boolean enableDebugUI = ((ConfigSelector.Selection.Spec) selection).getSpecification().getEnable();
                    if (enableDebugUI) {
                        showDebugSpecItem = true;
                    }
                }

                final LibraryViewController libraryViewController = new LibraryViewController(
                        LibraryActivity.this,
                        getSupportFragmentManager(),
                        (BottomNavigationView) findViewById(R.id.m_bottom_navigation_bar),
                        tabConfigs,
                        tabGroupConfigs,
                        appConfig != null && appConfig.isMaggioEnabled(),
                        showDebugSpecItem);
                libraryViewControllerBehaviorSubject.onNext(libraryViewController);
            }
        });
        mDisposeBag.add(disposable);
    }

    /**
     * Builds the remote article presenter only when remote articles are configured, then checks
     * the launch intent with callbacks that either open a bookmarked page through
     * onBookmarkSelected or just show the issue in the library.
     */
    private void checkForNotificationIntent(@Nullable final AppConfig appConfig) {
        final NewsRemoteArticlePresenter newsRemotePresenter;
        if (appConfig != null && appConfig.newsConfig != null && appConfig.newsConfig.getRemoteArticlesConfig() != null) {
            newsRemotePresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        } else {
            newsRemotePresenter = null;
        }

        NotificationIntentChecker notificationIntentChecker = new NotificationIntentChecker(this, mNewsArticleProvider, mUserProfile, mLocaleContext, mNotificationsManager,
                appConfig,
                (selectedIssue, pageNumber) -> {
                    onBookmarkSelected(selectedIssue.getGuid(), pageNumber);
                    return null;
                },
                (selectedIssue) -> {
                    showIssue(selectedIssue);
                    return null;
                },
                issueAccessProvider(),
                newsRemotePresenter
        );

        notificationIntentChecker.checkIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate set up: the purchase manager, the restorer, the ad registry
        // context, the paywall server, the paywall presenter and alerts coordinator holders, the
        // config subscription and the current view controller.
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose(this);
        }

        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.invalidate();
        }

        final AdViewProviderRegistry adViewProviderRegistry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (adViewProviderRegistry != null) {
            adViewProviderRegistry.updateContext(null);
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }

        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(null);

        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator().setContext(null);

        mDisposeBag.dispose();

        // A controller exists only if the config selection emitted at least once before
        // destruction.
        if (libraryViewControllerBehaviorSubject.getValue() != null) {
            libraryViewControllerBehaviorSubject.getValue().onDestroyView();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mOpening still set here means the user is returning from a reading activity started by
        // onIssueReady.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            return;
        }

        // Both flags are reset here because a SYNC_END broadcast sent while paused is never
        // received and could not clear the hint.
        mOpening = false;
        mIsInSyncHint = false;

        IntentFilter filter = new IntentFilter(
                "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_START");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_END");
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        final boolean isPreview = LibraryDeployment.isPreview();
        final boolean isAuthenticated = mUserProfile.isAuthenticated();
        // A preview user who is not authenticated goes straight to sign-in, unless a cancelled
        // sign-in has already scheduled finishing; everyone else starts a content sync.
        if (!mIsFinishing && isPreview && !isAuthenticated) {
            ActivityHelpers.startSignInForResult(this);

            mScreenTracker.currentScreenChanged("PreviewSignIn");
        } else {
            synchronizeContent();
        }

        // Both alerts are checked on every resume; their stored identifiers decide whether an
        // alert already seen is shown again.
        showAppConfigAlertIfNeeded(mUserProfile);
        showIssuesJsonAlertIfNeeded(mUserProfile);

        // The welcome view is offered only from the privacy policy completion callback, so the two
        // modals are shown one after the other and never together.
        if (mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> {
                    return null;
                });
                return null;
            });
        }
    }

    /**
     * The issue sync waits for the purchase restore, and the details it yields, null or not, go to
     * syncIssues, which refreshes entitlements only for non-null details. Without a restorer no
     * sync starts here.
     */
    private void synchronizeContent() {
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.restoreMaggioPurchases(purchaseDetails -> {
                if (purchaseDetails != null) {
                    syncIssues(purchaseDetails);
                } else {
                    syncIssues(null);
                }
                return null;
            });
        }
    }

    @Override
    public void onPause() {
        // Pending delayed opens are dropped on pause, so an issue queued during a sync is not
        // opened after the user has left the screen.
        mHandler.removeMessages(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue());
        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    /**
     * Applies the configured status bar colour and window background; it runs again on every
     * app-config update so new colours take effect.
     */
    private void configureUI() {
        mUiConfiguration = mUserProfile.getUIConfiguration();
        final ColorConfiguration colorConfiguration = mUiConfiguration.getColorsConfiguration();

        Window window = getWindow();
        window.setStatusBarColor(colorConfiguration.getColorPrimaryDark());
        window.setBackgroundDrawable(new ColorDrawable(colorConfiguration.getLibraryBackgroundColor()));
    }

    /**
     * Waits for the first available view controller and scrolls it to the issue's product. The
     * local bag lets the consumer dispose its own subscription once it has run.
     */
    private void showIssue(@NonNull final CatalogEntry catalogEntry) {
        CompositeDisposable disposeBag = new CompositeDisposable();

        final Disposable disposable = libraryViewControllerBehaviorSubject.firstElement().subscribe(new Consumer<LibraryViewController>() {
            @Override
            public void accept(LibraryViewController libraryViewController) throws Exception {
                libraryViewController.showProduct(catalogEntry.getProductTag(), catalogEntry.getUuid(), () -> {
                    return null;
                });

                disposeBag.dispose();
            }
        });

        disposeBag.add(disposable);
    }

    /**
     * Shows the product first and opens the issue only from the completion callback;
     * mSelectedIssue is set there because downloadOrOpenIssue ignores any entry that does not
     * match it.
     */
    private void showAndOpenIssue(@NonNull final CatalogEntry catalogEntry, final int pageIndex) {
        CompositeDisposable disposeBag = new CompositeDisposable();

        final Disposable disposable = libraryViewControllerBehaviorSubject.firstElement().subscribe(new Consumer<LibraryViewController>() {
            @Override
            public void accept(LibraryViewController libraryViewController) throws Exception {
                libraryViewController.showProduct(catalogEntry.getProductTag(), catalogEntry.getUuid(), () -> {
                    storeCurrentPageIndexForIssue(catalogEntry.getGuid(), pageIndex);
                    mSelectedIssue = catalogEntry;
                    openIssue(catalogEntry);
                    return null;
                });

                disposeBag.dispose();
            }
        });

        disposeBag.add(disposable);
    }

    /**
     * A guid that is not a valid UUID string makes UUID.fromString throw, while a UUID the catalog
     * does not know is ignored.
     */
    private void showAndOpenIssue(final String guid, final int pageIndex) {
        if (mIssueCatalog == null) {
            return;
        }

        final CatalogEntry catalogEntry = mIssueCatalog.issue(UUID.fromString(guid));

        if (catalogEntry != null) {
            showAndOpenIssue(catalogEntry, pageIndex);
        }
    }

    /**
     * Issues with IAP products go to the product detail view when IAP is enabled; otherwise
     * sign-in is offered only when login is enabled, configured and the user is not authenticated.
     * If neither holds, nothing happens.
     */
    private void showDetailViewOrSignIn(CatalogEntry catalogEntry) {
        if (mUserProfile == null) {
            return;
        }

        if (mUserProfile.isIapEnabled() && catalogEntry.getContainsIapProducts()) {
            showDetailView(catalogEntry);
        } else if (mUserProfile.isUserLoginEnabled() &&
                mUserProfile.hasLoginViewConfiguration() &&
                !mUserProfile.isAuthenticated()) {
            onSignIn(catalogEntry);
        }
    }

    /**
     * The result comes back in onActivityResult under request code 4328, with the purchase type
     * and purchase details.
     */
    private void showDetailView(CatalogEntry catalogEntry) {
        Intent intent = new Intent(Intent.ACTION_VIEW, MaggioIssueUriProvider.INSTANCE.uriForIssue(catalogEntry),
                LibraryActivity.this, ProductDetailActivity.class);
        intent.putExtra("single_product_id", catalogEntry.getSingleProductIdentifier());
        intent.putExtra("bundle_product", catalogEntry.getBundleProductIdentifier());
        intent.putExtra("subscription_product_ids", catalogEntry.getSubscriptionProductIdentifiers());
        intent.putExtra("purchases_description", catalogEntry.getPurchasesDescription());
        intent.putExtra("product_name", catalogEntry.getProductName());
        intent.putExtra("name", catalogEntry.getName());
        intent.putExtra("cover_image_url", catalogEntry.getCoverImageUrl());
        intent.putExtra("cover_image_size", catalogEntry.getCoverImageSize());
        intent.putExtra("description", catalogEntry.getDescription());
        // The login button uses the same condition that showDetailViewOrSignIn uses for its
        // sign-in branch.
        boolean shouldShowLoginButton = mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated();
        intent.putExtra("display_login", shouldShowLoginButton);
        startActivityForResult(intent, 4328);
        mScreenTracker.currentScreenChanged("ShowDetail");
    }

    @Override
    public void onBookmarkSelected(String issueGuid, int pageIndex) {
        showAndOpenIssue(issueGuid, pageIndex);
    }

    @Override
    public void onIssueSelected(
            CatalogEntry catalogEntry,
            View itemView, int tabIndex) {
        LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                Event.create("Tapped Issue in grid")
                        .withAttribute("Tab", tabIndex),
                new IssueAnalyticsInformation(catalogEntry)));
        // Clearing mOpeningIssue keeps readiness for an earlier issue from opening it after the
        // user has picked this one.
        mSelectedIssue = catalogEntry;
        mOpeningIssue = null;
        openIssue(catalogEntry);
    }

    /**
     * Preview deployments skip the access check. An unauthorized issue during a sync is posted to
     * mHandler as MSG_OPEN_ISSUE, delayed by WAIT_SYNC_COMPLETE_MILLIS (500 ms), instead of
     * sending the user to the detail view while entitlements may still change.
     */
    public void openIssue(CatalogEntry catalogEntry) {
        if (LibraryDeployment.isPreview() || hasAccessToIssue(catalogEntry)) {
            downloadOrOpenIssue(catalogEntry);
        } else {
            if (mIsInSyncHint) {
                Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
                Message message = mHandler.obtainMessage(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue(), catalogEntry);
                mHandler.sendMessageDelayed(message, WAIT_SYNC_COMPLETE_MILLIS);
            } else {
                showDetailViewOrSignIn(catalogEntry);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean isPreview = LibraryDeployment.isPreview();
        // Every result, whatever its request code, reports the front section screen.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");

        // Code 1 is handled as the result of a sign-in screen: in preview a success replaces this
        // activity with the account picker, otherwise the selected issue is resumed.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (isPreview) {
                    startActivity(new Intent(this, AccountPickerActivity.class));
                    finish();
                } else {
                    Log.debug("sign-in success for requested uri: " + data);
                    if (mSelectedIssue != null) {
                        downloadOrOpenIssue(mSelectedIssue);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                if (isPreview && !mUserProfile.isAuthenticated()) {
                    // if Preview and user closed Sign in Screen without signing in - close library activity.
                    mIsFinishing = true;
                    mHandler.postDelayed(this::finish, WAIT_SYNC_COMPLETE_MILLIS);
                }
            }
        } else if (requestCode == 4328) {
            if (resultCode == RESULT_OK) {
                // A missing purchase type reads as -1, which shows no toast. Type 0, whose toast
                // is the purchase-successful string, queues the selected issue to open after the
                // sync; any result code OK still triggers a sync.
                int purchaseType = data.getIntExtra("purchase_type", -1);
                showPurchaseToast(purchaseType);

                if (purchaseType == 0) {
                    mIssueWaitingForPurchase = mSelectedIssue;
                }

                syncIssuesAfterPurchase(data);
            }
        } else if ((requestCode == 5124) && (mPurchaseManager != null)) {
            if (!mPurchaseManager.processActivityResult(requestCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The purchase details returned by the detail screen go to syncIssues, which starts a library
     * sync and refreshes entitlements from them.
     */
    private void syncIssuesAfterPurchase(Intent data) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_SELECTED_ISSUE, data.getData());

        String purchaseDetails = data.getStringExtra("purchase_details");
        arguments.putString("purchase_details", purchaseDetails);

        syncIssues(purchaseDetails);
    }

    /**
     * With a paywall sign-in configuration and a coordinator, sign-in opens as a modal over the
     * library; otherwise the sign-in activity is started with the issue's URI, or null when no
     * issue is given.
     */
    private void showLogin(@Nullable CatalogEntry at, @Nullable Bundle args) {
        final AppConfig appConfig = mUserProfile.getAppConfig();
        final boolean showPaywallNavigation = appConfig != null &&
                appConfig.loginViewConfiguration != null &&
                appConfig.loginViewConfiguration.isPaywallSignInConfiguration();

        if (showPaywallNavigation && mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalSignInView(at);
        } else {
            Uri atUri = (at != null) ? MaggioIssueUriProvider.INSTANCE.uriForIssue(at) : null;
            ActivityHelpers.startSignInForResult(this, atUri, args);
            mScreenTracker.currentScreenChanged("ShowSignIn");
        }
    }

    @Override
    public void showLogin() {
        showLogin(null, null);
    }

    /**
     * Asks sign-in to keep the current page, and passes the issue so its URI reaches the sign-in
     * screen.
     */
    @Override
    public void onSignIn(CatalogEntry catalogEntry) {
        Bundle args = new Bundle();
        args.putBoolean("keep_current_page", true);
        showLogin(catalogEntry, args);
    }

    /**
     * Example: with A selected and no waiting purchase, a request for B is logged and ignored.
     * When the waiting purchase is a different object from mSelectedIssue, the download still
     * starts but mOpeningIssue stays unchanged, so onIssueReady will not open it. Calling this
     * again for an issue already downloading cancels the download instead.
     */
    private void downloadOrOpenIssue(CatalogEntry catalogEntry) {
        if (catalogEntry == null) {
            return;
        }

        boolean issueMatch = ((mSelectedIssue != null) && catalogEntry.getGuid().equals(mSelectedIssue.getGuid())) ||
                (mIssueWaitingForPurchase != null) && catalogEntry.getGuid().equals(mIssueWaitingForPurchase.getGuid());
        if (!issueMatch) {
            Log.verbose("downloadOrOpenIssue request for " + catalogEntry.getGuid() +
                    ", but another already selected: " + mSelectedIssue);
            return;
        }

        Log.verbose("requesting download for issue: " + catalogEntry.getGuid());
        if (mIssueWaitingForPurchase != null && mIssueWaitingForPurchase != mSelectedIssue) {
            // We have a new purchase. Don't open that issue as it's still syncing
            Log.debug("Skip opening Issue.");
        } else {
            mOpeningIssue = catalogEntry;
        }
        // Cleared so a repeated callback for the same issue does nothing until the user selects it
        // again.
        mSelectedIssue = null;
        if (!IssueDownloader.INSTANCE.isIssueDownloading(catalogEntry.getUuid())) {
            IssueDownloader.INSTANCE.download(catalogEntry.getUuid(), this);
            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Download button touched"),
                    new IssueAnalyticsInformation(catalogEntry)));
        } else {
            IssueDownloader.INSTANCE.cancelDownload(catalogEntry.getUuid(), false);
            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Stopped download"),
                    new IssueAnalyticsInformation(catalogEntry)));
        }
    }

    @Override
    public void onSpringboardEditorialPickSelected(EditorialPick editorialPick) {
        // Opens the issue of the pick at the pick's page number.
        showAndOpenIssue(editorialPick.getMaggioGuid(), editorialPick.getPageNumber());
    }

    @Override
    public void onSpringboardIssueSelected(String tabIdentifier) {
        // Waits for the first available view controller and switches it to the given tab,
        // disposing its own subscription afterwards.
        CompositeDisposable disposeBag = new CompositeDisposable();

        final Disposable disposable = libraryViewControllerBehaviorSubject.firstElement().subscribe(new Consumer<LibraryViewController>() {
            @Override
            public void accept(LibraryViewController libraryViewController) throws Exception {
                libraryViewController.showTab(tabIdentifier);

                disposeBag.dispose();
            }
        });

        disposeBag.add(disposable);
    }

    private void storeCurrentPageIndexForIssue(String guid, int pageIndex) {
        @SuppressLint("CommitPrefEdits") final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Stored under "lastPageIndex." plus the guid as a zero-based index: a page number of 5 is
        // saved as 4. commit() writes synchronously, so the value is in place before openIssue
        // runs.
        editor.putInt("lastPageIndex." + guid, pageIndex - 1);
        editor.commit();
    }

    /**
     * Opens the purchased issue only once the sync has granted access to it; if access is still
     * missing, it stays queued for the next sync of type 300.
     */
    private void onIssuesSyncCompleted() {
        if (mIssueWaitingForPurchase != null && hasAccessToIssue(mIssueWaitingForPurchase)) {
            downloadOrOpenIssue(mIssueWaitingForPurchase);
            mIssueWaitingForPurchase = null;
        }
    }

    /**
     * Reapplies colours, reconfigures bookmarks for a possibly changed URL, offers the config
     * alert and updates the push registration.
     */
    @Override
    public void onAppConfigUpdated() {
        configureUI();
        configureBookmarks();
        showAppConfigAlertIfNeeded(mUserProfile);
        if (mNotificationsManager != null) {
            mNotificationsManager.updateRegistration();
        }
    }

    @Override
    public void onDownloadProcessFinished(
            final UUID uuid,
            final Boolean success,
            final Throwable throwable) {
    }

    /**
     * The paywall gets the issue only when the failed download is the one being opened; otherwise
     * it is shown without an issue.
     */
    @Override
    public void onIssueDownloadFailedWithNoEntitlements(UUID uuid) {
        if (mNavigationCoordinator != null) {
            final CatalogEntry at = ((mOpeningIssue != null) && mOpeningIssue.getUuid().equals(uuid)) ? mOpeningIssue : null;
            mNavigationCoordinator.showPaywallViewIfNeeded(at);
        }
    }

    /**
     * Starts the reading activity only when the ready issue is the one in mOpeningIssue, no other
     * issue is opening and the activity is not finishing; every other case is just logged.
     */
    @Override
    public void onIssueReady(
            final UUID guid,
            final Intent intent) {
        if (intent == null) {
            Log.error("Null intent opening an issue.");
            return;
        }

        if ((mOpeningIssue != null) && mOpeningIssue.getUuid().equals(guid) &&
                !mOpening && !isFinishing()) {
            Log.debug("opening reading activity");

            LibraryAnalytics.INSTANCE.write(IssueEventDecorator.decorate(
                    Event.create("Opened issue"),
                    new IssueAnalyticsInformation(mOpeningIssue)));
            mOpening = true;

            // Passes the product tag and, with a profile, the spread selection colour on to the
            // reading activity.
            intent.putExtra("ProductTag", mOpeningIssue.getProductTag());
            if (mUserProfile != null) {
                intent.putExtra("MaggioSpreadSelectionColor", mUserProfile.getUIConfiguration().getColorsConfiguration().getSpreadSelectionFrameColor());
            }

            startActivity(intent);

            mScreenTracker.currentScreenChanged("OpenIssue");

            // Cleared so a later readiness callback for the same issue does not start a second
            // reading activity.
            mOpeningIssue = null;

            ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
            if (reviewPromptManager != null) {
                reviewPromptManager.getTracker().onUserOpenIssue();
            }
        } else {
            Log.debug("uri does not match expected, uri: " + guid +
                    ", mOeningIssue: " + mOpeningIssue +
                    ", or already opening: " + mOpening +
                    ", or isFinishing(): "+isFinishing());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a dialog with a padded custom title. Each configured button becomes a list item that
     * opens its action URL, and with no buttons a neutral button just closes the dialog. Returns
     * false when creating or showing the dialog throws, so the callers do not record the alert as
     * seen.
     */
    public boolean showAlert(AlertConfiguration alertConfiguration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView titleView = new TextView(this);
        titleView.setText(alertConfiguration.title);
        int padding = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_alert_font_size));
        builder.setCustomTitle(titleView);

        final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
        int numberOfButtons = (buttons != null) ? buttons.length : 0;
        if (numberOfButtons > 0) {
            String[] itemStrings = new String[numberOfButtons];
            for (int i = 0; i < itemStrings.length; ++i) {
                itemStrings[i] = buttons[i].title;
            }
            builder.setItems(itemStrings, (dialog, i) -> {
                String action = buttons[i].actionUrl;
                if (action != null) {
                    CommonIntentLauncher.openUrl(action, LibraryActivity.this);
                }
            });
        } else {
            builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }

        try {
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.error(e);
            return false;
        }

        return true;
    }

    /**
     * An alert lacking title or identifier is only logged. Nag type 0 shows every time; other
     * types show only when the identifier differs from the stored one, e.g. stored "a" and config
     * "a" shows nothing. With no alert configured the stored identifier is removed, so a later
     * alert reusing it shows again.
     */
    private void showAppConfigAlertIfNeeded(UserProfile userProfile) {
        AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        String lastDismissedAlertIdentifier = userProfile.getLastAlertIdentifier();

        if ((alertConfiguration != null) && ((alertConfiguration.title == null) ||
                (alertConfiguration.identifier == null))) {
            Log.warn("Alert configuration is missing required information.");
        } else if ((alertConfiguration != null)
                && (alertConfiguration.getNagType() == 0
                || lastDismissedAlertIdentifier == null
                || !alertConfiguration.identifier.equals(lastDismissedAlertIdentifier))) {
            if (showAlert(alertConfiguration)) {
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if ((alertConfiguration == null) || (alertConfiguration.identifier == null)) {
            userProfile.removeLastAlertIdentifier();
        }
    }

    /**
     * Follows the same rules as the app config alert, but for the alert kept in the issues JSON
     * store and with its own stored identifier.
     */
    private void showIssuesJsonAlertIfNeeded(UserProfile userProfile) {
        AlertConfiguration alertConfiguration = userProfile.issuesJsonAlertConfigurationStore.getAlertConfiguration();
        String lastDismissedAlertIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        if ((alertConfiguration != null) && ((alertConfiguration.title == null) ||
                (alertConfiguration.identifier == null))) {
            Log.warn("Alert configuration is missing required information.");
        } else if ((alertConfiguration != null)
                && (alertConfiguration.getNagType() == 0
                || lastDismissedAlertIdentifier == null
                || !alertConfiguration.identifier.equals(lastDismissedAlertIdentifier))) {
            if (showAlert(alertConfiguration)) {
                userProfile.setLastIssuesJsonAlertIdentifier(alertConfiguration.identifier);
            }
        } else if ((alertConfiguration == null) || (alertConfiguration.identifier == null)) {
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    /**
     * Each missing piece, whether config, bookmarks section, URL, a malformed URL or the token
     * refresher, leaves bookmarks unconfigured without error; only a complete setup configures the
     * holder and triggers a refresh.
     */
    private void configureBookmarks() {
        if (mUserProfile == null || mUserProfile.getAppConfig() == null) {
            return;
        }

        if (mUserProfile.getAppConfig().bookmarksConfiguration == null) {
            return;
        }

        String urlString = mUserProfile.getAppConfig().bookmarksConfiguration.getUrl();
        if (urlString == null) {
            return;
        }

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url == null) {
            return;
        }

        if (mAuthorizationTokenRefresher == null) {
            return;
        }

        BookmarksProviderHolder.INSTANCE.configure(url, AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), PreferenceManager.getDefaultSharedPreferences(this), mUserProfile, mAuthorizationTokenRefresher);
        refreshBookmarks();
    }

    /**
     * Static so other code can trigger it without an activity instance; it does nothing while the
     * holder has no provider.
     */
    static public void refreshBookmarks() {
        final BookmarksProvider bookmarksProvider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.refresh();
        }
    }

    /**
     * Always starts a library sync; the entitlements refresh depends on non-null purchase details.
     */
    @Override
    public void syncIssues(String purchaseDetails) {
        mLibrarySync.syncIssues();
        refreshEntitlements(purchaseDetails);
    }

    /**
     * Both a dist entitlements provider and purchase details are needed; otherwise no refresh
     * happens.
     */
    private void refreshEntitlements(String purchaseDetails) {
        if (mDistEntitlementsProvider != null && purchaseDetails != null) {
            mDistEntitlementsProvider.refreshEntitlements(purchaseDetails);
        }
    }

    /**
     * Looked up lazily from the holder and cached; while the holder yields null, every call looks
     * it up again.
     */
    private IssueAccessInformationProvider issueAccessProvider() {
        if (mIssueAccessProvider == null) {
            mIssueAccessProvider = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        }
        return mIssueAccessProvider;
    }

    /**
     * Type 0 shows the purchase-successful text and type 1 the restore-successful text; any other
     * value logs a warning and shows nothing.
     */
    private void showPurchaseToast(int purchaseType) {
        int purchaseStringResource;
        switch (purchaseType) {
            case 0:
                purchaseStringResource = R.string.ui_purchase_successful;
                break;
            case 1:
                purchaseStringResource = R.string.ui_restore_successful;
                break;
            default:
                Log.warn("Unknown purchase type.");
                return;
        }
        Toast.makeText(this, mLocaleContext.getString(purchaseStringResource), Toast.LENGTH_LONG).show();
    }
}
