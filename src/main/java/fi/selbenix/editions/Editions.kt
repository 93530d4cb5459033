package fi.selbenix.editions

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverUrlProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio
import java.util.Locale
import java.util.concurrent.Executor

class Editions {

    // region Exposed properties and types.
    /** An [EditionsListProvider] that provides methods for fetching the remote edition list. */
    private var editionsListProvider: EditionsListProvider? = null

    /** Backing store for the Editions ETag, holds state on the last remote state successfully fetched. */
    private lateinit var issuesEtagStore: IssuesEtagStore

    /** Backing store for the Editions hash. */
    private lateinit var issuesHashStore: IssuesHashStore

    /** Shared preferences used by the SDK */
    private lateinit var preferences: SharedPreferences

    /** An [EditionUpdater] that provides methods for updating editions from remote. */
    private lateinit var editionUpdater: EditionUpdater

    /** An [EditionDisplayInfoProvider] that provides methods for fetching edition display info. */
    lateinit var editionDisplayInfoProvider: EditionDisplayInfoProvider private set

    /** An [EditionCoverUrlProvider] that provides methods for obtaining edition cover URLs. */
    lateinit var editionCoverUrlProvider: EditionCoverUrlProvider private set

    /** An [EditionPresenter] that provides EditionPresentationInfo for edition cells. */
    lateinit var editionPresenter: EditionPresenter private set

    /** An [EditionProductsProvider] that provides edition product information. */
    lateinit var editionProductsProvider: EditionProductsProvider private set

    /** An [EditionProvider] that provides access to [fi.selbenix.editions.model.Edition] instances. */
    lateinit var editionProvider: EditionProvider private set

    /** A [DownloadedEditionsProvider] that provides list of Editions which have been downloaded to the device. */
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider private set

    /** An [EditionsDiskUsageProvider] that provides methods for getting the current disk usage of downloaded editions. */
    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider private set

    /** A [DownloadedEditionsManager] that provides methods for removing downloaded editions. */
    lateinit var downloadedEditionsManager: DownloadedEditionsManager private set

    /**
     * The AppConfigUpdater used by the SDK. Updates the local Appconfig from remote.
     * @see Appconfig
     */
    private lateinit var appConfigUpdater: AppConfigUpdater

    /** Executor for tasks that hits the underlying file system.*/
    val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor

    /** Executor for tasks that are more cpu intensive.*/
    val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    /** Executor for tasks that require being run on the main thread. */
    val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    // endregion

    // region Private properties.
    /** An instance of the Android Application.*/
    private var application: Application? = null
    /** An instance of the Android Context.*/
    private lateinit var context: Context
    private lateinit var appId: String
    private lateinit var tokenProvider: TokenProvider
    private var analyticsListener: AnalyticsListener? = null
    private lateinit var configuration: EditionsConfiguration
    // endregion

    // region Internal implementation.

    /** This is where we inject our Appconfig specific configuration and where we require and initialize the rest of our dependencies */
    fun initialize(completion: (success: Boolean) -> Unit) {
        appConfigUpdater.updateAppConfig {
            // Read after the update attempt finishes; a null result means neither a remote nor a
            // stored Appconfig is available, so nothing else can be configured.
            val appconfig = AppconfigHolder.appconfig
            if (appconfig == null) {
                completion(false)
                return@updateAppConfig
            }

            // Must run before LibrarySync uses it: init() hands LibrarySyncHolder a lambda that
            // reads editionsListProvider lazily, so assigning it here takes effect without
            // reconfiguring the sync.
            configureEditionsListProvider(appconfig)

            // An AdManager passed to the constructor is kept as is; one is only built here when
            // the Application constructor was used and none was supplied.
            if (adManager == null) {
                val applicationLong = application
                if (applicationLong != null) {
                    // Without a richie app id no AdManager can be built, so initialization stops
                    // and reports failure.
                    val richieAppId = appconfig.richieAppId
                    if (richieAppId == null) {
                        Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        completion(false)
                        return@updateAppConfig
                    }

                    // The networking from AppdataNetworkingHolder, configured in init(), is shared
                    // with the new AdManager.
                    adManager = AdsPrivateApi.createAdManager(
                        applicationLong,
                        richieAppId,
                        StorageOption.INTERNAL,
                        AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                        true
                    )
                    adManager?.setUsesSlotAds()
                }
            }

            // If no AdManager exists here, completion(false) is invoked but execution continues,
            // so the steps below still run and completion(true) can also be called later.
            adManager?.also {
                AdManagerHolder.configure(it)
            } ?: run {
                Log.error("Unable to create AdManager.")
                completion(false)
            }

            DistributionServiceProvider.configure(
                issuesEtagStore = issuesEtagStore,
                authProvider = { null },
                serverNameProvider = { appconfig.serverName },
                downloadQueue = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                serviceEndpoint = "",
                editionsIssueListUrlProvider = { appconfig.editionsIssueListUrl?.toString() }
            )

            // The dist URL provider is only configured when the Appconfig names a server.
            appconfig.serverName?.let {
                DistUrlProvider.configure(
                    serverName = it
                )
            }

            DistEntitlementsInitializer.configure(
                store = null,
                issuesJsonAlertConfigurationStore = null,
                authorizationValueProvider = { null },
                maggioToken = { null },
                onEntitlementsUpdated = null,
                onEntitlementsUpdateFailed = null,
                notificationTypeProvider = null,
                onAuthorizationResponseReceived = null,
                iapToken = null,
                appdataNetworking = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                jwtProvider = JwtTokenProvider(tokenProvider),
                sharedPreferences = preferences,
                context = context,
                mainThreadExecutor = mainThreadExecutor,
                backgroundExecutor = backgroundExecutor,
                customDownloadInfoUrl = appconfig.editionsIssueMetadataUrl,
                includeAutomaticEntitlements = appconfig.serverName != null
            )

            // Converts the raw Appconfig value into an EpaperAdPlacementMode.
            val epaperAdPlacementMode = getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)

            // Maggio is configured after AdManagerHolder so that configureInstance receives the
            // AdManager chosen above.
            configureMaggio(epaperAdPlacementMode, appconfig.enableCrosswords ?: false)
            // The catalog is set up in init(); if it is absent, issue downloading cannot be
            // configured and initialization reports failure.
            val issueCatalog = IssueCatalogHolder.issueCatalog ?: run {
                completion(false)
                return@updateAppConfig
            }

            // Supplies the download decryption IV and key from the Appconfig, and the zoom limit
            // from the current configuration, read each time it is asked.
            val iv = object : IssueDownloader.ConfigProvider {
                override fun dataEncryptionIv(): String? {
                    return appconfig.iv
                }

                override fun dataEncryptionKey(): String? {
                    return appconfig.key
                }

                override fun issueMaxZoomFactor(): Float {
                    // Reads the field at call time, so a later setConfiguration changes the zoom
                    // factor used for subsequent downloads.
                    return configuration.maxZoomFactor
                }

                override fun isDebug(): Boolean {
                    return false
                }

                override fun isPreview(): Boolean {
                    return false
                }
            }

            // Download and processing events are accepted but not acted on.
            val eventListener = object : IssueDownloader.EventListener {
                override fun onDownloadBegan(issueValues: ContentValues) {}
                override fun onDownloadCancelled(issueValues: ContentValues) {}
                override fun onDownloadCompleted(issueValues: ContentValues, statusCode: Long) {}
                override fun onDownloadFailed(issueValues: ContentValues) {}
                override fun onDownloadResumed(issueValues: ContentValues) {}
                override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                override fun onProcessingCompleted(issueValues: ContentValues) {}
                override fun onProcessingResumed(issueValues: ContentValues) {}
                override fun onProcessingStopped(issueValues: ContentValues) {}
            }

            val errorHandler = object : IssueDownloader.ErrorHandler {
                override fun onIssuePreparationFailed(issueId: String, throwable: Throwable?) {}
            }

            val maggioConfigurator = object : IssueDownloader.MaggioConfigurator { // Empty object.
                override fun ensureMaggio() {}
            }

            IssueDownloader.INSTANCE.configure(
                context,
                StorageOption.INTERNAL,
                issueCatalog,
                iv,
                eventListener,
                errorHandler,
                maggioConfigurator
            )

            // Success is only reported once every dependency above has been configured.
            completion(true)
        }
    }

    /**
     * Replaces the configuration used by the download config provider, for example its
     * maxZoomFactor.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        this.configuration = configuration
    }

    /**
     * The completion always reports true; the updater's callback carries no result that is passed
     * on.
     */
    fun updateFeed(completion: (success: Boolean) -> Unit) {
        editionUpdater.updateEditions {
            completion(true)
        }
    }

    private fun configureAnalytics() {
        // Analytics are only configured when a listener was given.
        analyticsListener?.also {
            AnalyticsEventWriter.INSTANCE.configure(true, EventSink(it))
        }
    }

    internal fun configureEditionsListProvider(appconfig: Appconfig) {
        // Both the URL template and the org list are required; if either is missing,
        // editionsListProvider stays null and the sync gets null from its lambda.
        val issueListUrlTemplate = appconfig.editionsIssueListUrlTemplate
        if (issueListUrlTemplate == null) {
            return
        }
        val orgs = appconfig.editionsOrgs?.toList() ?: return
        editionsListProvider = EditionsListProvider(
            context = context,
            editionsIssueListUrlTemplate = issueListUrlTemplate,
            editionOrgs = orgs,
            downloadQueue = AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
            issuesEtagStore = issuesEtagStore,
            issuesHashStore = issuesHashStore,
            backgroundExecutor = ExecutorPool.fsExecutor,
            storageLocationProvider = { StorageOption.INTERNAL }
        )
    }

    internal fun configureMaggio(mode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        Maggio.configureInstance(
            AdManagerHolder.adManager(),
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay,
            context
        )

        // Dynamic placement mode turns Maggio's preplaced ads off; every other mode keeps them.
        MaggioPrivateApi.injectPreplacedAdsMode(Maggio.getInstance(), mode == EpaperAdPlacementMode.DYNAMIC)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)
    }

    /**
     * The order matters: networking must be in AppdataNetworkingHolder before AppConfigUpdater and
     * later consumers read it, and the catalog must exist before LibrarySync and the providers.
     */
    private fun init() {
        KovenantInitializer.configureKovenant()
        configureAnalytics()
        // The networking from a supplied AdManager is reused; otherwise a separate instance is
        // created for this context.
        val networking = adManager?.let {
            AdsPrivateApi.appdataNetworking(it)
        } ?: run {
            AppdataNetworkingPrivateApi.createAppdataNetworking(context)
        }

        // The ETag and hash stores share the default SharedPreferences of the context.
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        issuesEtagStore = IssuesEtagStore(preferences)
        issuesHashStore = IssuesHashStore(preferences)

        AppdataNetworkingHolder.INSTANCE.configure(networking)
        // The entitlements read and write the product access through it.
        ProductAccessInformationProvider.INSTANCE.configure(context)

        // Locale-dependent text is resolved with US locale regardless of device settings.
        LocaleContextHolder.INSTANCE.configure(context, Locale.US)

        val storageLocationProvider = { StorageOption.INTERNAL }
        // Clearing the stored ETag makes the next list fetch unconditional instead of reusing the
        // cached remote state.
        val downloadHandler: () -> Unit = {
            issuesEtagStore.etag = null
        }

        val issueCatalog = IssueCatalogHolder.configure(
            AllIssuesLoader(
                context,
                mainThreadExecutor,
                ExecutorPool.fsExecutor,
                storageLocationProvider,
                downloadHandler
            )
        )

        LibrarySyncHolder.configure(
            context,
            issueCatalog,
            SyncBroadcaster(LocalBroadcastManager.getInstance(context)),
            { true },
            { true },
            issuesEtagStore,
            storageLocationProvider,
            null,
            backgroundExecutor = ExecutorPool.fsExecutor,
            editionsListProviderFactory = { editionsListProvider }
        )

        // The Appconfig holder must be configured before initialize() reads it via the updater
        // callback.
        AppconfigHolder.configure(context)

        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
            AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
            preferences,
            NetworkStateProvider(context)
        )

        // Valid only after LibrarySyncHolder.configure above.
        val librarySync = LibrarySyncHolder.librarySync()

        editionUpdater = EditionUpdater(
            context, librarySync, issueCatalog
        )

        editionDisplayInfoProvider = EditionDisplayInfoProviderImpl(issueCatalog)
        editionProductsProvider = EditionProductsProviderImpl(issueCatalog)
        editionProvider = EditionProviderImpl(issueCatalog)
        editionCoverUrlProvider = EditionCoverUrlProviderImpl(issueCatalog)
        downloadedEditionsProvider = DownloadedEditionsProviderImpl(issueCatalog)
        editionPresenter = EditionPresenterImpl(context, issueCatalog, downloadedEditionsProvider)
        downloadedEditionsManager = DownloadedEditionsManagerImpl(
            context, downloadedEditionsProvider, issueCatalog, mainThreadExecutor, fsBackgroundExecutor
        )
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context, storageLocationProvider, mainThreadExecutor, fsBackgroundExecutor
        )
    }

    // endregion

    // region Internal properties.
    /** An [AdManager] instance that is used to fetch advertisements. */
    internal var adManager: AdManager? = null
    // endregion

    // region Constructors
    /**
     * Initializes an instance of [Editions] using an already created [AdManager] instance.
     *
     * @param appId The appId to be used in requests.
     * @param tokenProvider A provider of JWT tokens that will be used in api requests.
     * @param analyticsListener An optional listener for sdk events.
     * @param context The current application context.
     * @param adManager A pre-built AdManager instance.
     * @param configuration The configuration to use.
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        context: Context,
        adManager: AdManager,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        this.appId = appId
        this.tokenProvider = tokenProvider
        this.analyticsListener = analyticsListener
        // With no Application, initialize() never builds its own AdManager and relies on the one
        // supplied here.
        this.application = null
        this.context = context
        this.adManager = adManager
        this.configuration = configuration
        init()
    }

    /**
     * Initializes an instance of [Editions] and creates its own internal instance of an [AdManager]
     * by relying on our shared instance of Appconfig which we fetch from our backend.
     *
     * @param appId The appId to be used in requests.
     * @param tokenProvider A provider of JWT tokens that will be used in api requests.
     * @param analyticsListener An optional listener for sdk events.
     * @param application The current Android application
     */
    constructor(
        appId: String,
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        application: Application,
        configuration: EditionsConfiguration = EditionsConfiguration(1.0f)
    ) {
        this.appId = appId
        this.tokenProvider = tokenProvider
        this.analyticsListener = analyticsListener
        this.application = application
        // The application context is kept rather than the Application, so the context outlives no
        // activity.
        this.context = application.getApplicationContext()
        this.configuration = configuration
        init()
    }
    // endregion
}
