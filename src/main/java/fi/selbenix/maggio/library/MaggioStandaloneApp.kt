/*
 * Builds and wires the app's shared services at construction: networking, file fetching, image
 * loading, the issue downloader and the distribution service. It then resolves the advertising
 * info and starts an app config sync whose end is reported through a local broadcast. When a
 * config is present, initApplication configures every component in an order where each step reads
 * holders filled by earlier ones, and continueLaunch takes over. State shared across steps
 * includes advertisingInfo, the receiver/manager pair kept only while the sync is awaited, and
 * waitForAppLaunchEntitlementsRefresh, which is settled at most once by whichever entitlements
 * path finishes first. Lifecycle and config-update callbacks later refresh entitlements, analytics
 * sessions, remote data, the ad manager and privacy settings.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.WindowManager
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.keskisuomalainen.areader.R
import fi.selbenix.ads.CustomWebViewUserAgentHolder
import fi.selbenix.ads.NormalClock
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IapProducts
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.EventIdDecorator
import fi.selbenix.maggio.library.analytics.IapAnalyticsInjector
import fi.selbenix.maggio.library.analytics.IssueDownloadEventListener
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.entitlements.EditionsIssueMetadataEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyConsumePurchaseHelper
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator
import fi.selbenix.maggio.library.model.AppInfoProvider
import fi.selbenix.maggio.library.model.AppInfoProviderHolder
import fi.selbenix.maggio.library.model.PrivacyPolicyConsentHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.configurePrivacyPolicyConsent as setupPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.AssetAccess
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsArticlesSwiperContentProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsArticlesTracker
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesSizeCalculator
import fi.selbenix.maggio.library.news.NewsFeedFrontImagesStore
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.ExternalUserIdAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinatorHolder
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.editions.AppdataNetworkingPrivateApi
import fi.selbenix.maggio.library.util.FetchHolder
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.maggio.library.util.PromiseDownloaderHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.richiefetch.Fetch
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Construction runs the init block below, so IssueCatalogHolder.issueCatalog must already be set;
 * otherwise the !! in init throws. The class listens to its own ApplicationLifecycle, to app
 * config changes on userProfile, and to access-information updates from the entitlements worker
 * provider.
 */
class MaggioStandaloneApp internal constructor(
    internal val application: Application,
    internal val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
) : ApplicationLifecycle.Callbacks, UserProfile.AppConfigListener,
    IssueAccessInformationProvider.Listener {
    /**
     * initialize reports config failures through onAppInitializationFailed, passing
     * LaunchError.APP_CONFIG_404's code when the sync ended with HTTP 404 and
     * LaunchError.APP_CONFIG's code otherwise.
     */
    interface AppLaunchListener {
        /**
         * Called when the app has done its initialization and is ready to launch.
         */
        fun onAppReadyToLaunch()

        /**
         * Called when the app fails to initialize.
         * @param errorCode the error code
         */
        fun onAppInitializationFailed(errorCode: String)
    }

    /**
     * Calls go through a safe call, so while this is null, initialization failures reach no one.
     */
    var appLaunchListener: AppLaunchListener? = null

    private val appConfigUpdate: AppConfigUpdate = AppConfigUpdate.INSTANCE

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the app. It only
     * carries the fallback initialize callback, which initialize cancels with
     * removeCallbacksAndMessages(null).
     */
    private val delayedInitializationHandler: Handler = Handler()

    private val analyticsEventWriter: AnalyticsEventWriter = AnalyticsEventWriter.INSTANCE

    private val adManagerHolder: AdManagerHolder = AdManagerHolder
    /**
     * Delivers onAppToForeground and onAppToBackground to this instance. appIsInBackground is also
     * read from it to skip foreground-only work.
     */
    private val applicationLifecycle: ApplicationLifecycle = ApplicationLifecycle(application, this)

    /**
     * Set together with appConfigSyncLocalBroadcastManager in startAppConfigSync and cleared
     * together in initialize. initialize returns early while either is null, so it configures
     * components at most once per registration.
     */
    var appConfigBroadcastReceiver: BroadcastReceiver? = null
    private var appConfigSyncLocalBroadcastManager: LocalBroadcastManager? = null

    /**
     * Handed to appConfigUpdate.configure during init.
     */
    internal val assetPackDownloader: AssetPackDownloader = AssetPackDownloader()
    /**
     * Bound to the main looper, whichever thread constructs the app.
     */
    internal val assetPackDownloadRetryHandler: Handler = Handler(Looper.getMainLooper())

    private val privacyPolicyConsentHolder = PrivacyPolicyConsentHolder.INSTANCE
    private val appdataNetworkingHolder = AppdataNetworkingHolder.INSTANCE
    private val appConfigUpdater = AppConfigUpdaterHolder.appConfigUpdater()
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val mainThreadExecutor = UiThreadExecutor
    /**
     * Default preferences, shared by many components here. This class itself writes the
     * "global_attributes" string and the PREFKEY_MIGRATED_TO_DP flag.
     */
    private val sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(application)
    private val firebaseTokenUpdateListener = FirebaseTokenUpdateListener(sharedPreferences)
    private val productDetailManagerProvider = PurchaseManagerProvider
	private val externalUserIdAnalytics = ExternalUserIdAnalytics

    internal val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinatorHolder.remoteDataUpdateCoordinator
    private val networkStateProvider = NetworkStateProvider(application)
    /**
     * Settled only through appLaunchEntitlementsRefreshCompleted. That method checks isDone first,
     * so the several entitlements paths can each report completion without resolving it twice.
     */
    val waitForAppLaunchEntitlementsRefresh = deferred<Unit, Exception>()

    /**
     * Built at construction and published to ConfigSelectorHolder as the last step of init.
     */
    private val n3kConfigSelector = ConfigSelector.makeLive(userProfile)

    /**
     * The first onAppToForeground only flips this to true. That keeps the launch itself from
     * counting as a resume, so no session resume, foreground event or remote update happens for
     * it.
     */
    @JvmField
    var appLaunched = false

    internal val launchLogListener: MaggioLaunchLogListenerHolder = MaggioLaunchLogListenerHolder

    /**
     * Lazy, so the directory is taken from userProfile.storageLocation() at first use, not at
     * construction.
     */
    private val newsImageStore: NewsFeedFrontImagesStore by lazy {
        NewsFeedFrontImagesStore(maggioNewsDir())
    }

    internal val updateNewsFeedsNotifier: UpdateNewsFeedsNotifier = UpdateNewsFeedsNotifier
    internal val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    private var reviewPromptManager: ReviewPromptManager? = null

    private var currentAppIdentifier: String? = null
    private var advertisingInfo: AdvertisingInfo? = null
    private var iapAnalyticsInjector: IapAnalyticsInjector? = null

    /**
     * Runs only with a connection. The coordinator is told an update started, and
     * RemoteDataUpdateHandler receives the success flag from the config update. Offline, neither
     * the coordinator nor the updater is touched.
     */
    private fun remoteDataUpdates() {
        if (networkStateProvider.isInternetConnectionAvailable) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            updateAppConfig(RemoteDataUpdateHandler(this))
        }
    }

    /**
     * Networking is created first because fetch, the image loader, the distribution service and
     * the notification request handler all take this same instance.
     */
    init {
        launchLogListener.onLogChanged("Initializing networking")
        val createdAppdataNetworking = AppdataNetworkingPrivateApi.createAppdataNetworking(application)
        AppdataNetworkingHolder.INSTANCE.configure(createdAppdataNetworking)
        PromiseDownloaderHolder.configure(createdAppdataNetworking)
        NativeRequestQueueProvider.configure(application)

        launchLogListener.onLogChanged("Initializing fetch")
        // Fetch keeps its data in filesDir and its temporary files in the "fetch-temp"
        // subdirectory. configureArticlesSwiperContentProviderFactoryHolder later requires this
        // holder to be set.
        FetchHolder.fetch = Fetch(application.filesDir, File(application.filesDir, "fetch-temp"), createdAppdataNetworking)

        launchLogListener.onLogChanged("Configuring utils")
        val httpClient = createdAppdataNetworking.getAppdataHttpClient()
        PicassoHolder.configure(application, httpClient, createdAppdataNetworking)

        ProductAccessInformationProvider.INSTANCE.configure(application)

        // Registering as a config listener makes every later config change run onAppConfigUpdated.
        appConfigUpdate.configure(application, assetPackDownloader)
        userProfile.addAppConfigListener(this)

        launchLogListener.onLogChanged("Configuring notification channels")

        launchLogListener.onLogChanged("Configuring singleton instance")
        // The config provider reads userProfile each time it is called, so the downloader sees
        // key, IV and zoom values from whatever config is current at that moment.
        IssueDownloader.INSTANCE.configure(
            application,
            userProfile.storageLocation(),
            IssueCatalogHolder.issueCatalog!!,
            object : IssueDownloader.ConfigProvider {
                // Preview builds take the IV from a string resource. Other builds take it from the
                // app config, which gives null when no config is stored yet.
                override fun dataEncryptionIv(): String? {
                    return if (LibraryDeployment.isPreview()) {
                        application.getString(R.string.m_config_encryption_key)
                    } else {
                        userProfile.appConfig?.iv
                    }
                }

                // Null while no app config is stored.
                override fun dataEncryptionKey(): String? {
                    return userProfile.appConfig?.key
                }

                override fun isDebug(): Boolean {
                    return false
                }

                override fun isPreview(): Boolean {
                    return LibraryDeployment.isPreview()
                }

                // Read from the user profile on each call.
                override fun issueMaxZoomFactor(): Float {
                    return userProfile.zoomFactor
                }
            },
            IssueDownloadEventListener(),
            IssueDownloaderErrorHandler(),
            object : IssueDownloader.MaggioConfigurator {
                // Returns at once if Maggio is already configured, so repeated calls configure it
                // only once.
                override fun ensureMaggio() {
                    if (Maggio.isInstanceConfigured()) {
                        return
                    }

                    val adManager = AdManagerHolder.adManager()
                    Maggio.configureInstance(
                        adManager,
                        (application.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay,
                        application,
                    )
                    // The bookmarks gateway is injected only when a bookmarks provider exists.
                    BookmarksProviderHolder.bookmarksProvider()?.let { MaggioPrivateApi.injectBookmarksGateway(Maggio.getInstance(), it) }
                    // Passes true only for DYNAMIC placement. A missing config or a missing mode
                    // falls back to PREPLACED, which gives false.
                    MaggioPrivateApi.injectPreplacedAdsMode(
                        Maggio.getInstance(),
                        (userProfile.appConfig?.getEpaperAdPlacementMode() ?: EpaperAdPlacementMode.PREPLACED) == EpaperAdPlacementMode.DYNAMIC,
                    )
                    // Crosswords stay disabled while no app config is stored.
                    MaggioPrivateApi.injectEnableCrosswords(
                        Maggio.getInstance(),
                        userProfile.appConfig?.enableCrosswords ?: false,
                    )
                }
            },
        )

        val isBuildPreview = LibraryDeployment.isPreview()

        // Preview builds use the preview metadata template; other builds use the dist template.
        // The %s placeholder is filled in by the distribution service.
        val serverName = if (isBuildPreview) {
            "https://appdata.example/metadata/compat/preview/%s"
        } else {
            "https://appdata.example/dist/%s"
        }

        // Non-preview builds use the "v4/" transfer data prefix.
        val transferDataEndpoint = if (isBuildPreview) {
            ""
        } else {
            "v4/"
        }

        // Authorization, server name and issue list URL are passed as lambdas, so each request
        // reads the current profile values, including values from configs synced later.
        DistributionServiceProvider.configure(
            userProfile.issuesEtagStore,
            { userProfile.authorization },
            { userProfile.appConfig?.serverName },
            createdAppdataNetworking,
            application.getString(R.string.m_distribution_service_endpoint),
            serverName,
            transferDataEndpoint,
            { userProfile.appConfig?.editionsIssueListUrl },
        )

        NotificationRequestHandler.configure(createdAppdataNetworking)

        // Tests the FLAG_DEBUGGABLE bit of the application flags. Remote WebView debugging is
        // turned on for debuggable or alpha builds only.
        val isDebuggable = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val isAlphaBuild = AlphaBuildSettings.INSTANCE.isAlphaBuild()
        if (isDebuggable || isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // True for a preview build whose config has no server name, including the case with no
        // stored config at all, since appConfig?.serverName is then null. In that case components
        // are configured right after the advertising info resolves, without waiting for a sync.
        val doDelayedInitialization = isBuildPreview && userProfile.appConfig?.serverName == null
        // Configures DistUrlProvider only when a stored config already names a server.
        updateUrlProvider()

        // This callback runs on the UI thread once the advertising lookup settles either way. The
        // receiver is registered before the fallback timer is posted, so the fallback's initialize
        // finds the receiver/manager pair it requires.
        initAdvertisingIdentifier {
            if (doDelayedInitialization) {
                initApplication()
            }

            startAppConfigSync()
            configureDelayedInitializationHandler()
        }

        ConfigSelectorHolder.inject(n3kConfigSelector)
    }

    /**
     * Resolves the advertising info and then runs [afterInitialization], whether or not
     * the advertising identifier could be resolved.
     */
    private fun initAdvertisingIdentifier(afterInitialization: () -> Unit) {
        // Every later step that reads advertisingInfo runs inside afterInitialization, so the
        // field is set before initApplication reads it.
        launchLogListener.onLogChanged("Initializing ads id")

        // On failure advertisingInfo gets a placeholder with no identifier and limit tracking off.
        // That way it is never null afterwards, and configureAnalytics still configures logging.
        AdvertisingIdentifierProvider.advertisingIdentifier(application).successUi {
            advertisingInfo = it
            afterInitialization()
        }.failUi {
            advertisingInfo = AdvertisingInfo(null, false)
            afterInitialization()
        }

    }

    /**
     * The order matters. Privacy consent is set before banner ads and analytics read it;
     * entitlements come before the paywall and access-level analytics; access-level analytics come
     * before the app info provider stores it; the app info provider comes before the WebView user
     * agent reads it; and the review prompt manager is created before onAppLaunched notifies its
     * tracker.
     */
    private fun initApplication() {
        launchLogListener.onLogChanged("Configuring components")
        configureAdManager()
        configureProvider()
        configureNotificationChannels()
        configurePrivacyPolicyConsent()
        configureBannerAdProviders(userProfile.appConfig, privacyPolicyConsentHolder.privacyPolicyConsent, application.applicationContext)
        configureAnalytics()
        configureEntitlementsProvider()
        configureLoginStateProvider()
        configureAuthenticators()

        configureNewsFeedProviderHolder()
        configureArticlesSwiperContentProviderFactoryHolder()

        configureAppdataNetworkingPrivacy()
        configurePaywall()

        configureAccessLevelAnalytics()
        configureAppInfoProvider()
        configureWebViewCustomWebUserAgent()

        configureGlobalUISettings()

        configureMraidContextInjection()
        configureReviewPromptManager()

        analyticsStartSession()
        onAppLaunched()

        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)
        launchLogListener.onLogChanged("Configuring components, done!")
    }

    /**
     * The receiver is registered before syncAppConfig is called, so a sync that ends quickly
     * cannot broadcast before anyone listens.
     */
    fun startAppConfigSync() {
        // A preview build with no authenticated user registers no receiver. Then initialize never
        // runs from a sync, and only the delayed path in remoteDataUpdates can configure
        // components.
        if (LibraryDeployment.isPreview() && userProfile.isAuthenticated().not()) {
            return
        }

        launchLogListener.onLogChanged("Synchronizing configuration")

        val intentFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.SYNC_END")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Checking the action again guards against intents that reach the receiver with
                // another action. The sync type defaults to 0 when the extra is missing, which
                // never matches the app config type.
                val intentActionSyncEnd = "fi.selbenix.maggio.library.intent.action.SYNC_END" == intent.action
                // Sync type 301 is the app config sync
                val appConfigSyncType = SyncBroadcaster.SYNC_TYPE_APP_CONFIG == intent.getIntExtra(
                    "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE",
                    0,
                )
                // Defaults to 0 when the broadcast carries no status code, which initialize treats
                // as a generic failure.
                val httpStatusCode = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.STATUS_CODE", 0)

                // Marked completed for every broadcast received, including ones for other sync
                // types.
                launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)

                if (intentActionSyncEnd && appConfigSyncType) {
                    initialize(httpStatusCode)
                }
            }
        }

        val manager = LocalBroadcastManager.getInstance(application)
        manager.registerReceiver(receiver, intentFilter)

        appConfigBroadcastReceiver = receiver
        appConfigSyncLocalBroadcastManager = manager

        appConfigUpdater.syncAppConfig()
    }

    /**
     * Called with status 0 by the delayed fallback and with the broadcast's status code by the
     * receiver. It cancels any pending fallback first. With a stored config it unregisters the
     * receiver, clears the pair, configures components and continues the launch. Without one it
     * reports the failure and asks for another sync while the receiver stays registered, so the
     * next SYNC_END tries again. Example: status 404 with no config reports APP_CONFIG_404's code;
     * status 500 reports APP_CONFIG's code.
     */
    private fun initialize(httpStatusCode: Int = 0) {
        launchLogListener.onLogChanged("Initializing")
        val manager = appConfigSyncLocalBroadcastManager ?: return
        val receiver = appConfigBroadcastReceiver ?: return

        delayedInitializationHandler.removeCallbacksAndMessages(null)
        if (userProfile.hasAppConfig()) {
            manager.unregisterReceiver(receiver)

            appConfigSyncLocalBroadcastManager = null
            appConfigBroadcastReceiver = null

            initApplication()
            continueLaunch()
        }
        else {
            if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
            }
            else {
                appLaunchListener?.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
            }

            appConfigUpdater.syncAppConfig()
        }
    }

    /**
     * With no stored config nothing is posted, and the launch waits for the sync broadcast alone.
     */
    private fun configureDelayedInitializationHandler() {
        if (userProfile.hasAppConfig()) {
            // This is a fallback for when a config is already stored and the sync broadcast is
            // slow or never arrives: initialize runs after 2500 ms. initialize cancels the callback
            // when the broadcast arrives first.
            delayedInitializationHandler.postDelayed({ initialize() }, 2500)
        }
    }

    /**
     * Provider order in the list: entitlements worker, IAP verification, dist entitlements, then
     * editions issue metadata. The last one is added unconditionally, so the list reaching
     * MultiEntitlementsProviderHolder holds at least one entry. Does nothing when no app config is
     * stored.
     */
    @Suppress("ComplexMethod")
    private fun configureEntitlementsProvider() {
        val appConfig = userProfile.appConfig ?: return
        val entitlementsProviders = ArrayList<IssueAccessInformationProvider>()

        val appdataNetworking = appdataNetworkingHolder.appdataNetworking
        val entitlementsWorkerUrl = appConfig.entitlementsWorkerUrl
        if (entitlementsWorkerUrl != null) {
            // URL parsing throws MalformedURLException for an invalid configured string.
            val url = URL(entitlementsWorkerUrl)

            EntitlementsWorkerEntitlementsProviderHolder.configure(
                url,
                appdataNetworking,
                userProfile,
                sharedPreferences,
                File(application.filesDir, "entitlements_worker_data.json"),
            )
            val entitlementsWorkerEntitlementsProvider = EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
            val appInBackground = applicationLifecycle.appIsInBackground()
            // When the config disables background refresh and the app launched in the background,
            // the launch wait is settled at once and no refresh or listener is set up.
            if (appConfig.disableEntitlementsRefreshInBackground && appInBackground) {
                launchLogListener.onLogChanged("Entitlements - disabled - app in background")
                appLaunchEntitlementsRefreshCompleted()
            }
            else {
                entitlementsWorkerEntitlementsProvider.addAccessInformationUpdatesListener(this@MaggioStandaloneApp)
                // If the forced refresh does not start, the launch wait ends here. Otherwise it
                // ends in this class's listener callbacks, on either success or failure.
                entitlementsWorkerEntitlementsProvider.forceRefreshOfEntitlements { refreshStartSuccessful ->
                    if (refreshStartSuccessful.not()) {
                        launchLogListener.onLogChanged("Entitlements - done - did not start")
                        appLaunchEntitlementsRefreshCompleted()
                    }
                }
            }

            entitlementsProviders.add(entitlementsWorkerEntitlementsProvider)
        }
        else {
            launchLogListener.onLogChanged("Entitlements - no url")
            appLaunchEntitlementsRefreshCompleted() //No url so end refresh right away
        }

        val iapVerifyUrl = appConfig.iapVerifyUrl
        val iapProducts = appConfig.paywallConfiguration?.iapProducts
        // IAP verification is set up only when both the verify URL and the product list are
        // configured. Its analytics injector exists only in that case.
        if (iapVerifyUrl != null && iapProducts != null) {
            val url = URL(iapVerifyUrl)
            UserProfilePurchasedProductsGateway.configure(userProfile)
            IapVerifyEntitlementsProviderHolder.configure(
                url,
                appdataNetworking,
                iapProducts,
                UserProfilePurchasedProductsGateway,
                File(application.filesDir, "iap_verify_data.json"),
                IapVerifyConsumePurchaseHelper(application)
            )

            val provider = IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
            provider.verifyEntitlements()
            entitlementsProviders.add(provider)
            iapAnalyticsInjector = IapAnalyticsInjector(provider)
        }

        if (appConfig.isMaggioEnabled()) {
            // jwtProvider() is evaluated here as an argument. That adds a second listener to the
            // entitlements worker provider, or settles the launch wait at once when no worker is
            // configured.
            DistEntitlementsInitializer.configure(
                userProfile.publisherDataStore,
                userProfile.issuesJsonAlertConfigurationStore,
                { userProfile.authorization },
                { userProfile.maggioToken },
                { userProfile.clearAuthorization() },
                { token -> userProfile.setTokenAuthorization(token) },
                LatestNotificationTypeProvider,
                { globalAttributes ->
                    sharedPreferences.edit().putString(
                        "global_attributes",
                        globalAttributes.toString(),
                    ).apply()
                    LibraryAnalytics.setExtraGlobalAttributes(globalAttributes)
                },
                SignedTokenProvider,
                appdataNetworking,
                jwtProvider(),
                sharedPreferences,
                application,
                mainThreadExecutor,
                backgroundExecutor,
                appConfig.getEditionsIssueMetadataUrl(),
                appConfig.serverName != null,
            )
        }

        // Whatever dist provider the holder has at this point is included, whether or not this
        // call configured it.
        val distEntitlementsProvider = DistEntitlementsProviderHolder.distEntitlementsProvider
        if (distEntitlementsProvider != null) {
            entitlementsProviders.add(distEntitlementsProvider)
        }

        entitlementsProviders.add(
            EditionsIssueMetadataEntitlementsProvider(
                appConfig.editionsIssueMetadataUrl,
            ),
        )

        if (!entitlementsProviders.isEmpty()) {
            MultiEntitlementsProviderHolder.configure(entitlementsProviders)
        }
    }

    /**
     * Stops when no app config or paywall configuration is stored. It logs and stops when
     * entitlements were not configured, because the paywall needs the combined provider.
     */
    private fun configurePaywall() {
        val config = userProfile.appConfig ?: return
        val paywallConfiguration = config.paywallConfiguration ?: return
        val maggioMeterConfig = paywallConfiguration.newsPaywallMeterConfig

        if (MultiEntitlementsProviderHolder.isConfigured.not()) {
            Log.error("Entitlements providing isn't configured")
            return
        }

        val entitlementsProvider = MultiEntitlementsProviderHolder.multiEntitlementsProvider

        NewsPaywallHolder.configure(application, maggioMeterConfig, entitlementsProvider, userProfile.appConfig?.newsConfig?.accessEntitlements)

        //Configure product detail manager provider for paywall
        val subs = paywallConfiguration.iapProducts?.subscriptionProducts
        // Identifiers of the subscription products classed as consumable.
        val consumables = subs?.filter {
            IapProducts.SubscriptionProduct.isConsumableProduct(it.identifier)
        }?.map {
            it.identifier
        }

        val otherSubs = subs?.filter { sub ->
            consumables?.contains(sub.identifier) ?: false == false
        }?.map {
            it.identifier
        }

        // Both lists are null only when there are no subscription products, and then the purchase
        // manager is not configured. Only the first consumable identifier is passed.
        if (consumables != null || otherSubs != null) {
            productDetailManagerProvider.configure(consumables?.firstOrNull(), null, otherSubs?.toTypedArray())
        }
    }

    /**
     * Configures the paywall HTML provider only once an asset pack is held. The MRAID file is
     * looked up through the ad manager each time it is needed.
     */
    internal fun configurePaywallHtmlProvider() {
        AssetPackHolder.assetPack?.let { assetPack ->
            AssetPackHtmlProvider.configure(assetPack, mraidFileProvider())
        }
    }

    /**
     * Must run before configureAppInfoProvider, which copies this field into the app info
     * provider. Without configured entitlements the field stays null.
     */
    private fun configureAccessLevelAnalytics() {
        if (MultiEntitlementsProviderHolder.isConfigured.not()) {
            return
        }

        accessLevelAnalytics = AccessLevelAnalytics(MultiEntitlementsProviderHolder.multiEntitlementsProvider, NewsPaywallHolder.paywall)
    }

    /**
     * A launch that starts in the background writes no launch event and is not counted by the
     * review prompt tracker.
     */
    private fun onAppLaunched() {
        if (applicationLifecycle.appIsInBackground()) {
            return
        }

        LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
        reviewPromptManager?.tracker?.onAppLaunch()
    }

    private fun configureGlobalUISettings() {
        // Only runs when the config has a colors configuration. The library tint color is applied
        // to the common intent launcher.
        userProfile.appConfig?.colorsConfiguration?.run {
            CommonIntentLauncher.configureCommonIntentLauncher(libraryTintColor)
        }
    }

    /**
     * The reset comes before configureAdManager, so a changed app identifier is followed by a new
     * manager for the new identifier. The URL provider, deferred notification requests, networking
     * analytics and privacy consent are then refreshed from the new config.
     */
    override fun onAppConfigUpdated() {
        resetAdManagerIfNeeded()
        configureAdManager()
        updateUrlProvider()
        NotificationRequestHandler.sendDeferredRequests()
        configureAppdataNetworkingPrivacy()
        configurePrivacyPolicyConsent()
    }

    /**
     * Entitlements are refreshed on every foreground, including the first one at launch. Only
     * later foregrounds resume the analytics session, write the foreground event and start remote
     * data updates.
     */
    override fun onAppToForeground() {
        notificationsManager.updateRegistration()

        DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()
        EntitlementsWorkerEntitlementsProviderHolder.nullableEntitlementsWorkerEntitlementsProvider()?.refreshEntitlementsIgnoringExpiry()

        if (appLaunched.not()) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))
        remoteDataUpdates()
    }

	/**
	 * Pending page views are flushed before the background event is written and the session is
	 * ended, so they still belong to the current session.
	 */
	override fun onAppToBackground() {
        // Send any pending pageview events
        analyticsEventWriter.logPendingEvents()
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        LibraryAnalytics.endSession()
    }

    /**
     * Leaves DistUrlProvider untouched when there is no config or no server name.
     */
    private fun updateUrlProvider() {
        val appConfig = userProfile.appConfig
        if (appConfig != null && appConfig.serverName != null) {
            DistUrlProvider.configure(appConfig.serverName!!)
        }
    }

    /**
     * Acts only when a manager exists and this instance recorded the identifier it was made with.
     * The comparison is case-sensitive. Example: a manager made for "abc" when the config now says
     * "ABC" is invalidated and the recorded identifier is cleared. A missing config leaves the
     * manager alone.
     */
    private fun resetAdManagerIfNeeded() {
        if (adManagerHolder.isConfigured
                && currentAppIdentifier != null) {
            val appConfig = userProfile.appConfig ?: return

            if (currentAppIdentifier.equals(appConfig.richieAppId, ignoreCase = false).not()) {
                AdsPrivateApi.invalidate(adManagerHolder.adManager())
                adManagerHolder.invalidate()
                currentAppIdentifier = null
            }
        }
    }

    /**
     * Does nothing when a manager is already configured or the config has no app identifier. The
     * identifier is recorded so resetAdManagerIfNeeded can detect a change later.
     */
    private fun configureAdManager() {
        if (adManagerHolder.isConfigured) {
            return
        }

        val appConfig = userProfile.appConfig
        if (appConfig == null || appConfig.hasRichieAppId().not()) {
            return
        }

        val richieAppId = appConfig.richieAppId ?: return

        val adManager = AdsPrivateApi.createAdManager(
            application,
            richieAppId,
            userProfile.storageLocation(),
            AppdataNetworkingHolder.INSTANCE.appdataNetworking,
        )

        adManager.setUsesSlotAds()

        currentAppIdentifier = richieAppId
        adManagerHolder.configure(adManager)
    }

    /**
     * Returns at once if event logging is already configured. advertisingInfo is the receiver
     * inside the run block and is passed to the logger creator as this.
     */
    private fun configureAnalytics() {
        if (LibraryAnalytics.isEventLoggingConfigured()) {
            return
        }

        // Analytics is configured only when advertising info is present. The
        // isEventLoggingConfigured check keeps it from being configured twice.
        advertisingInfo?.run {
            // The consent lambda is read each time loggers ask, so later consent changes reach
            // them. A null user agent is replaced by "unknown".
            val loggers = LibraryEventLoggersCreator.createLoggers(
                application,
                this,
                userProfile.httpAnalyticsConfiguration,
                URLDownloadQueue("Event logger queue", application),
                UserAgent.INSTANCE.getUserAgent(application) ?: "unknown",
                { privacyPolicyConsentHolder.privacyPolicyConsent },
                UrlAnalyticsDecoratorConfigurer,
            )

            val screenIdCoordinator = ScreenIdCoordinator()
            ScreenTrackerHolder.screenTracker.addListener(screenIdCoordinator)
            LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), EventIdDecorator, screenIdCoordinator)

            LibraryAnalytics.setSignedIn(userProfile.isAuthenticated())
			externalUserIdAnalytics.start(application)

            analyticsEventWriter.configure(userProfile.pageViewIncludesDuration, LibraryAnalytics)

            val privacyPolicyConsentInterface = privacyPolicyConsentHolder.privacyPolicyConsent
            // CCPAOptOut is true when the consent has no accepted keys. The listener recomputes it
            // on every consent change, and it is also set once right away. With no consent
            // interface it is false.
            if (privacyPolicyConsentInterface != null) {
                privacyPolicyConsentInterface.addListener(PrivacyPolicyConsentListener { _, _, _ ->
                    LibraryAnalytics.addExternalAttributes(
                        mapOf( "CCPAOptOut" to privacyPolicyConsentInterface.getAcceptedKeys().isEmpty() ),
                    )
                })
                LibraryAnalytics.addExternalAttributes(
                    mapOf( "CCPAOptOut" to privacyPolicyConsentInterface.getAcceptedKeys().isEmpty() )
                )
            } else {
                LibraryAnalytics.addExternalAttributes(
                    mapOf( "CCPAOptOut" to false )
                )
            }

            PreviousScreenAnalyticsDataTrackerHolder.configure(LibraryAnalytics)
        }
    }

    private var accessLevelAnalytics: AccessLevelAnalytics? = null

    /**
     * The context is supplied through a lambda. With no advertising info the identifier is null
     * and limit tracking is false. The access level analytics and sign-in state are copied in when
     * this runs, and later changes to them are not copied.
     */
    private fun configureAppInfoProvider() {
        val userAgent = UserAgent.INSTANCE.getUserAgent(application) ?: "unknown"

        val provider = AppInfoProvider(
            { application as Context },
            userAgent,
            advertisingInfo?.identifier,
            advertisingInfo?.isLimitTrackingEnabled ?: false,
        )

        provider.accessLevelAnalytics = accessLevelAnalytics
        provider.signedIn = userProfile.isAuthenticated()

        AppInfoProviderHolder.appInfoProvider = provider
    }

    /**
     * Only acts when the config has a debugging section, whose flag turns networking analytics on
     * or off.
     */
    private fun configureAppdataNetworkingPrivacy() {
        userProfile.appConfig?.debuggingConfiguration?.let {
            appdataNetworkingHolder.appdataNetworking.setSendNetworkAnalytics(it.enableAppdataNetworkingAnalytics)
        }
    }

    /**
     * Uses the shared networking instance and an MRAID file lambda that looks up the ad manager
     * each time it is called.
     */
    private fun configureNewsFeedProviderHolder() {
        val appDataNetworking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
        configureNewsFeedProviderHolder(appDataNetworking, mraidFileProvider())
    }

    private fun configureNewsFeedProviderHolder(networking: IAppdataNetworking, mraidFileProvider: () -> File?) {
        // The "maggionews" directory under filesDir is removed on every call.
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))

        val tabConfigs = userProfile.getTabConfigurations()

        // One-time migration: the first run with tab configurations deletes each news tab's front
        // image directory and then sets the flag. When there are no tabs, the flag is not set and
        // the migration runs again on a later call.
        if (!sharedPreferences.contains(PREFKEY_MIGRATED_TO_DP) && tabConfigs != null) {
            for (configuration in tabConfigs) {
                if (configuration.isNewsTab) {
                    val dir = newsImageStore.feedPath(configuration.newsFeedConfig.url)
                    Helpers.deleteDirectory(File(dir))
                }
            }

            sharedPreferences.edit().putBoolean(PREFKEY_MIGRATED_TO_DP, true).apply()
        }

        // A new network state provider is made here, separate from the field of the same name.
        val networkStateProvider = NetworkStateProvider(application)
        val feedFilterFunctionJs = userProfile.appConfig?.newsConfig?.feedFilterFunctionJs
        // A null or blank filter script means no feed transformer is used.
        val feedTransformer = if (feedFilterFunctionJs.isNullOrBlank()) null else FeedTransformer(feedFilterFunctionJs)

        // Lookups match the first tab whose feed URL or identifier is equal: a feed's id is its
        // tab's identifier. Duplicates resolve to the earlier tab, and with no tabs the result is
        // null.
        val feedIdProvider = FeedIdProvider(tabConfigs)

        val feedUrlProvider = FeedUrlProvider(tabConfigs)

        val mergeConfigProvider = MergeConfigProvider(tabConfigs)

        // Names of the tab groups whose type has ordinal 1
        val tabGroupNames = userProfile.appConfig?.tabGroups?.mapNotNull {
            if (it.type.ordinal == 1) it.name else null
        }

        // Beacons are posted through the given networking instance.
        val impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(networking)
        // Calling this starts the asset pack check and download immediately, not when the Single
        // is subscribed.
        val singleAssetPack: Single<AssetPack> = downloadAssetPackIfNeededSingle()

        val singleAssetAccess: Single<AssetAccess> = singleAssetPack.map(AssetAccess.Companion::newWithAssetPack)

        val mergeCallerFactory = MergeCallerFactory(
            singleAssetAccess,
            Schedulers.computation(),
            URLSingleFactory.make(networking),
        )

        // Offline download mode is passed as a bound reference, so the current profile value is
        // read each time. The size calculator function is resolved per feed.
        NewsFeedProviderFactoryHolder.configure(
            networking,
            mraidFileProvider,
            maggioNewsDir(),
            Helpers.getSquaredMaxDisplayResolutionDP(application),
            Helpers.getDisplayDpiScaleCeiled(application),
            newsImageStore,
            NetworkStateProviderSupplier(networkStateProvider),
            userProfile::newsOfflineDownloadMode,
            ::feedFrontImagesSizeCalculatorForFeed,
            feedTransformer,
            feedIdProvider,
            feedUrlProvider,
            mergeConfigProvider,
            mergeCallerFactory,
            tabGroupNames,
            impressionBeaconPoster,
        )

        // The 24-hour setting is read once here, so a later system change is not reflected until
        // this runs again.
        val is24HourFormat = DateFormat.is24HourFormat(application.applicationContext)
        val formatter = DateFormatter(is24HourFormat)

        val n3kConfigFactory = DriverFactory(
            NewsArticleDateFormatter(formatter),
            NormalClock(),
            TypefaceMetrics(),
        )
        FeedStylingControllerHolder.setFactory(FeedStylingControllerFactory(n3kConfigFactory))
    }

    /**
     * Falls back to filesDir when DataStorage gives no directory for the storage location.
     */
    private fun maggioNewsDir(): String {
        return DataStorage.maggioNewsDir(application, userProfile.storageLocation())?.absolutePath ?: application.filesDir.absolutePath
    }

    /**
     * Falls back to cacheDir when DataStorage gives no directory for the storage location.
     */
    private fun maggioRemoteArticlesDir(): String {
        return DataStorage.maggioRemoteArticlesDir(application, userProfile.storageLocation())?.absolutePath ?: application.cacheDir.absolutePath
    }

    /**
     * Throws if init has not set FetchHolder.fetch. The article cache directory is deleted on
     * every call, so the swiper starts with an empty cache.
     */
    private fun configureArticlesSwiperContentProviderFactoryHolder() {
        val fetch = FetchHolder.fetch ?: throw IllegalStateException("Fetch is not initialized.")

        val cacheDir = maggioRemoteArticlesDir()

        Helpers.deleteDirectory(File(cacheDir))

        NewsArticlesSwiperContentProviderFactoryHolder.configure(
            cacheDir,
            Helpers.getSquaredMaxDisplayResolutionDP(application),
            Helpers.getDisplayDpiScaleCeiled(application),
            fetch,
        )
    }

    /**
     * Throws when the profile has no tab configurations, even if a configuration is passed. A
     * passed configuration is used directly. Otherwise the first tab whose feed URL equals url is
     * used, and no match throws.
     */
    private fun feedFrontImagesSizeCalculatorForFeed(url: String, configuration: TabConfiguration?): NewsFeedFrontImagesSizeCalculator {
        val tabConfigurations = userProfile.getTabConfigurations() ?: throw IllegalStateException("No tabs configuration")

        if (configuration != null) {
            return NewsFeedFrontImagesSizeCalculator(application, configuration)
        }

        val tab =  tabConfigurations.firstOrNull { tab ->
            val tabUrl = tab.newsFeedConfig?.url
            tabUrl == url
        } ?: throw IllegalStateException("feed configuration not found")

        return NewsFeedFrontImagesSizeCalculator(application, tab)
    }

    /**
     * The tracker and aggregator are published in their configuredInstance fields. Without tab
     * configurations neither is set and only an error is logged.
     */
    private fun configureMraidContextInjection() {
        val tabs = userProfile.getTabConfigurations()

        if (tabs != null) {
            val articlesTracker = NewsArticlesTracker(tabs)
            NewsArticlesTracker.configuredInstance = articlesTracker

            val analyticsDataAggregator = NewsArticleAnalyticsDataAggregator(articlesTracker, UserTokenGateway)
            NewsArticleAnalyticsDataAggregator.configuredInstance = analyticsDataAggregator
        } else {
            Log.error("Tabs config not found trying to configure mraid context injection")
        }
    }

    /**
     * The returned lambda checks the ad manager on each call, so a manager configured after this
     * point is picked up later. Without one it returns null.
     */
    private fun mraidFileProvider(): () -> File? {
        return {
            if (adManagerHolder.isConfigured) {
                AdsPrivateApi.getMraidFile(adManagerHolder.adManager())
            } else {
                null
            }
        }
    }

    /**
     * The local news list manager is always set. The tab group config provider is set only when an
     * app config exists; otherwise an error is logged.
     */
    private fun configureProvider() {
        Provider.localNewsFeedIdListManager.set(LocalNewsFeedIdListManager(sharedPreferences));

        userProfile.appConfig?.let {
            Provider.tabGroupConfigProvider.set(it)
        } ?: run {
            Log.error("TabGroupConfigProvider couldn't be initialized because appconfig is missing")
        }
    }

    /**
     * Both settings may be null when there is no config. This runs again on every config update.
     */
    private fun configurePrivacyPolicyConsent() {
        val privacyPolicyConfiguration = userProfile.appConfig?.privacyPolicyConfiguration
        val cmpConfig = userProfile.appConfig?.externalCmpConfig
        setupPrivacyPolicyConsent(privacyPolicyConfiguration, cmpConfig, application, sharedPreferences, privacyPolicyConsentHolder)
    }

    /**
     * Needs the app info provider set by configureAppInfoProvider; without it no custom user agent
     * is configured.
     */
    private fun configureWebViewCustomWebUserAgent() {
        val appInfoProvider = AppInfoProviderHolder.appInfoProvider ?: return

        CustomWebViewUserAgentHolder.INSTANCE.configureCustomWebViewUserAgent(
                application,
                2021040180.toString(),
                appInfoProvider.appName,
                appInfoProvider.versionNumber)
    }

    /**
     * Requires both an app config and its external authenticators. The resource array gives the
     * names passed to the creator together with the configured authenticators.
     */
    private fun configureAuthenticators() {
        val appConfig = userProfile.appConfig ?: return
        val externalAuthenticators = appConfig.externalAuthenticators ?: return

        AuthenticatorCreator.createAuthenticators(
            application.resources.getStringArray(R.array.m_external_authenticators),
            externalAuthenticators,
            application.applicationContext,
        )
    }

    private fun configureLoginStateProvider() {
        Provider.loginStateProvider.set(LoginStateProvider())
    }

    /**
     * The default channel is always configured. The downloads channel is created when Maggio is
     * enabled and deleted otherwise, including when there is no config. The old default channel is
     * always deleted.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            application,
            application.getString(R.string.default_notification_channel_id),
            LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_default_notification_channel_name),
            false,
        )

        if (userProfile.appConfig?.isMaggioEnabled() == true) {
            NotificationUtils.configureNotificationChannel(
                application,
                application.getString(R.string.downloads_notification_channel_id),
                LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_downloads_notification_channel_name),
                true,
            )
        } else {
            NotificationUtils.deleteNotificationChannel(
                application,
                application.getString(R.string.downloads_notification_channel_id),
            )
        }

        NotificationUtils.deleteNotificationChannel(
            application,
            application.getString(R.string.old_default_notification_channel_id),
        )
    }

    /**
     * Downloads the asset pack if it is not already downloaded.
     */
    internal fun downloadAssetPackIfNeeded(): Promise<Unit, Exception> {
        // Runs the data migration first. The pack is downloaded only when the holder is still
        // empty after migration; otherwise the promise resolves at once.
        launchLogListener.onLogChanged("Downloading asset pack")

        val deferredDownloadAssetPack = deferred<Unit, Exception>()

        migrateAssetPackDataIfNeeded(application).alwaysUi {
            if (AssetPackHolder.assetPack != null) {
                deferredDownloadAssetPack.resolve(Unit)
                return@alwaysUi
            }

            // The download settles the deferred through DownloadAssetPackResultHandler: resolved when
            // the pack is in, rejected with the asset pack launch error otherwise.
            AssetPackDownloadTask(this, deferredDownloadAssetPack).invoke()
        }

        return deferredDownloadAssetPack.promise
    }

    /**
     * A successful download emits the pack held in AssetPackHolder. A failure forwards the error
     * to the subject.
     */
    private fun downloadAssetPackIfNeededSingle(): Single<AssetPack> {
        val assetObservable = SingleSubject.create<AssetPack>()
        downloadAssetPackIfNeeded()
            .successUi {
                AssetPackHolder.assetPack?.let { assetPack ->
                    assetObservable.onSuccess(assetPack)
                }
            }.failUi { error ->
                assetObservable.onError(error)
            }
        return assetObservable
    }

    /**
     * Without a review prompt config no manager is created, so the review tracker call in
     * onAppLaunched does nothing.
     */
    private fun configureReviewPromptManager() {
        val reviewPromptConfig = userProfile.appConfig?.reviewPromptConfig

        if (reviewPromptConfig != null) {
            val manager = ReviewPromptManager(reviewPromptConfig, sharedPreferences)
            this.reviewPromptManager = manager

            ReviewPromptManager.configuredInstance = manager
        }
    }

    /**
     * Here we should place the logic required for continuation of app launch after the configuration is done
     */
    internal fun continueLaunch() {
        launchLogListener.onLogChanged("Continue launching")
        val firebasePromise = firebaseTokenUpdateListener.ensureFirebaseId()

        firebasePromise.alwaysUi(ContinueLaunchTask(this))
    }

    /**
     * Requires a configured ad manager. A failed download rejects with an exception whose message
     * is LaunchError.USER_TOKEN's code.
     */
    internal fun getUserToken(): Promise<String, Exception> {
        launchLogListener.onLogChanged("Getting user token")
        val userTokenDownload = deferred<String, Exception>()

        AdsPrivateApi.getUserToken(adManagerHolder.adManager(), object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onFailedTokenDownload() {
                launchLogListener.onLogChanged("Getting user token, failed!")
                Log.error("could not get user token")
                userTokenDownload.reject(Exception(LaunchError.USER_TOKEN.code))
            }

            override fun onReceivedToken(userToken: String) {
                launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                launchLogListener.onLogChanged("Getting user token, done!")
                userTokenDownload.resolve(userToken)
            }
        })

        return userTokenDownload.promise
    }

    /**
     * Stores the token as an external analytics attribute and on the app info provider, if one
     * exists.
     */
    internal fun setUserTokenInAnalytics(userToken: String) {
        LibraryAnalytics.addExternalAttributes(mapOf("RichieDeviceIdentifier" to userToken))
        AppInfoProviderHolder.appInfoProvider?.userToken = userToken
    }

    /**
     * The coordinator is told the update finished when the news feed update completes.
     */
    internal fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds {
            remoteDataUpdateCoordinator.onFinishedUpdatingData()
        }
    }

    private fun updateAppConfig(completion: (Boolean) -> Unit) {
        appConfigUpdater.updateAppconfig { success ->
            completion(success)
        }
    }

    private fun analyticsStartSession() {
        LibraryAnalytics.startSession()
    }

    /**
     * Returns the entitlements worker provider when it is configured, after adding a listener. A
     * successful worker update refreshes dist entitlements and ends the launch wait; a failed one
     * also ends it. With no worker the wait ends at once and null is returned.
     */
    private fun jwtProvider(): JwtProvider? {
        launchLogListener.onLogChanged("Refreshing Entitlements")
        val trialProvider = when {
            EntitlementsWorkerEntitlementsProviderHolder.isConfigured() -> EntitlementsWorkerEntitlementsProviderHolder.entitlementsWorkerEntitlementsProvider()
            else -> null
        }

        if (trialProvider != null) {
            trialProvider.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
                override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                    DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlements()
                    appLaunchEntitlementsRefreshCompleted()
                }

                override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
                    appLaunchEntitlementsRefreshCompleted()
                }
            })
        }
        else {
            appLaunchEntitlementsRefreshCompleted()
        }

        return trialProvider
    }

    /**
     * The listener is one-shot: it removes itself on the first update or failure and settles the
     * promise then. A missing catalog rejects at once.
     */
    internal fun loadIssues(): Promise<Unit, Exception> {
        val deferredThumbnaulDownloads = deferred<Unit, Exception>()

        val issueCatalog = IssueCatalogHolder.issueCatalog
        if (issueCatalog != null) {
            issueCatalog.addListener(object : IssueCatalogListener {
                override fun onIssueCatalogUpdated() {
                    issueCatalog.removeListener(this)
                    deferredThumbnaulDownloads.resolve(Unit)
                }

                override fun onIssueCatalogFailedWithError(error: Exception) {
                    issueCatalog.removeListener(this)
                    deferredThumbnaulDownloads.reject(error)
                }
            })
            issueCatalog.updateIssues()
        } else {
            deferredThumbnaulDownloads.reject(
                Exception("unknown error")
            )
        }

        return deferredThumbnaulDownloads.promise
    }

    /**
     * Idempotent. Only the first call marks the step completed and resolves the deferred.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (waitForAppLaunchEntitlementsRefresh.promise.isDone().not()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.resolve(Unit)
        }
    }

    /**
     * Reached as the worker provider's listener. Success and failure both end the launch wait, so
     * the launch never waits on a failed refresh.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        launchLogListener.onLogChanged("Entitlements refreshed")
        appLaunchEntitlementsRefreshCompleted()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Exception) {
        launchLogListener.onLogChanged("Entitlements refresh failed - continuing")
        appLaunchEntitlementsRefreshCompleted()
    }

    /**
     * The first-launch check runs on the CPU executor, off the calling thread.
     */
    internal fun registerLaunchEvent() {
        backgroundExecutor.execute {
            registerFirstLaunchIfNeeded(sharedPreferences)
        }
    }

    companion object {
        /**
         * Preference flag for the one-time deletion of news image directories in
         * configureNewsFeedProviderHolder.
         */
        private const val PREFKEY_MIGRATED_TO_DP = "NEWS_IMAGES_HAVE_BEEN_MIGRATED_TO_DP"
    }
}
