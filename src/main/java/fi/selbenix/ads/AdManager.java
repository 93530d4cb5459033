/*
 * Acts as the SDK's central ad manager, created per application identifier with a data directory
 * picked from internal or SD-card storage. The constructor checks permissions, migrates legacy
 * data, builds download queues, MRAID files, the analytics uploader and a persisted key-value
 * store, then starts loading ad states. Most ad and parameter calls first block in waitForInit
 * until the completion callback given to mAdStates.startManager has created mAdOperations and set
 * mInitializationDone. Slot ads are started lazily by setUsesSlotAds or its implicit callers, and
 * app foreground and background events refresh content and pause or resume analytics. Listener
 * callbacks reach the main thread through mMainThreadHandler, iterating over copies of the
 * listener lists.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.AsyncTaskRunner;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the public facade and its helpers' callback target: the ApplicationLifecycle gets
 * this as its Callbacks, and startSlotAdManager passes this to SlotAdManager in several roles,
 * including its Listener.
 */
public class AdManager extends AdManagerInternal
        implements AdLoading, AdManagerListening, ApplicationLifecycle.Callbacks,
        SlotAds, SlotAdManager.Listener
{
    /**
     * Becomes part of the ad selector ETag file name in startSlotAdManager, giving "adselectoretag
     * 2.txt".
     */
    public static final  int          AD_SELECTOR_VERSION     = 2;

    /**
     * Root for the MRAID manager, both analytics endpoints and the per-application ad selector URL
     * built in startSlotAdManager.
     */
    public static final  String           BASE_URL_STRING         = "https://appdata.adserver.example/";

    public final         String           mApplicationIdentifier;
    public final         File             mBaseDir;
    public final         ApplicationLifecycle mApplicationLifecycle;
    public final         Application mApplication;

    public final         IUrlDownloadQueue mAdPackagesDownloadQueue;
    /**
     * A single worker thread shared by MraidManager, AnalyticsUploader, KeyValueStore and
     * SlotAdFiles, so the background tasks they submit here run one at a time in submission order.
     */
    public final         Executor         mExecutor               = Executors.newSingleThreadExecutor();

    public final         MraidFiles       mMraidFiles;
    public final         MraidManager     mMraidManager;

    public final         AdStates         mAdStates                = new AdStates();
    /**
     * Assigned only inside the AdStates completion callback; stays null until then and on the test
     * constructor.
     */
    public               AdOperations     mAdOperations;
    /**
     * Volatile so the polling loop in waitForInit sees the callback's write; since mAdOperations
     * is written just before it, a reader that sees true also sees mAdOperations.
     */
    public volatile      boolean          mInitializationDone;

    /**
     * Changed only after a main-thread assertion; the post methods iterate over a copy on the main
     * thread.
     */
    public final         List<PersistentListener> mPersistentListeners = new ArrayList<>();

    /**
     * Null until setUsesSlotAds, nextFlightForSlot or a deprecated pageViewDidOccur call starts
     * slot ads.
     */
    public               SlotAdManager          mSlotAdManager;
    public final         List<SlotListener> mSlotListeners          = new ArrayList<>();
    public final         AnalyticsUploader mAnalyticsUploader;
    public final         AdInventoryAnalytics mAdInventoryAnalytics;
    /**
     * Every post method delivers listener callbacks through this main-looper handler, whatever
     * thread the post method is called on.
     */
    public final         Handler mMainThreadHandler        = new Handler(Looper.getMainLooper());
    public final         KeyValueStore mGlobalParametersStore;
    public final         IUrlDownloadQueue mNativeRequestQueue;
    public final         RichieMraidEventProcessor mEventProcessor;
    /**
     * Set only by the boolean constructor; isDownloadingSlotAds ORs it with the real SlotAdManager
     * state.
     */
    public               boolean mTesting_isDownloadingSlotAds;
    public final         IAppdataNetworking mAppdataNetworking;
    public final         ConnectivityManager mConnectivityManager;

    /**
     * Source directory for migrateLegacyDataDir and one of the directories removed by reset.
     */
    public static File getLegacyRichieDataDir(Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    /**
     * INTERNAL resolves under the app's files dir and EXTERNAL under the SD-card files dir, each
     * with the name from getRichieAdsDataDir; EXTERNAL with no SD card throws, as does any other
     * enum value.
     */
    public static File baseDirForStorageOption(Application application, String applicationId, StorageOption storageOption) {
        switch (storageOption) {
            case INTERNAL:
                return getRichieAdsDataDir(application.getFilesDir(), applicationId);
            case EXTERNAL:
                File sdCardPath = StorageOption.sdCardFilesDir(application);
                if (sdCardPath == null) {
                    throw new IllegalArgumentException("SD card not found");
                } else {
                    return getRichieAdsDataDir(sdCardPath, applicationId);
                }
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    /**
     * Only prefixes the identifier, with no check on its characters, so one identifier gets the
     * same directory name under either storage root.
     */
    public static File getRichieAdsDataDir(File parentDirectory, String applicationId) {
        String dirName = "RichieAds-" + applicationId;
        return new File(parentDirectory, dirName);
    }

    public static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean landscape) {
        return PlaceholderImages.getPlaceholderImage(identifier, containerDir, landscape);
    }

    public static Bitmap getPlaceholderImage(SlotAdFlight slotAdFlight, boolean landscape) {
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(), slotAdFlight.getAd().getContainerDir(), landscape);
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect rect) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, rect);
    }

    /**
     * Removes this application's data from the storage option not in use, so switching between
     * internal and SD-card storage does not leave a second copy behind; the work runs
     * asynchronously through AsyncTaskRunner.
     */
    public static void checkForExistingDataAndDeleteIfNeeded(Application application, String applicationId, StorageOption storageOption) {
        AsyncTaskRunner.execute(() -> {
            StorageOption otherStorageOption;
            switch (storageOption) {
                case INTERNAL:
                    File sdCardPath = StorageOption.sdCardFilesDir(application);

                    // With no SD card there can be no external copy to remove, so the task ends
                    // early.
                    if (sdCardPath == null) {
                        Log.debug("No SD card in device.");
                        return;
                    } else {
                        otherStorageOption = StorageOption.EXTERNAL;
                        break;
                    }
                case EXTERNAL:
                    otherStorageOption = StorageOption.INTERNAL;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid data dir location");
            }
            // Resolves the other option's directory; for EXTERNAL this is only reached after an SD
            // card was found.
            File baseDir = baseDirForStorageOption(application, applicationId, otherStorageOption);
            if (baseDir.exists()) {
                Log.debug("Old data dir found at '" + baseDir + "', deleting...");
                if (Helpers.deleteDirectory(baseDir)) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    /**
     * These overloads default to INTERNAL storage, analytics enabled and a fresh
     * AppdataNetworking, all ending in the five-argument create.
     */
    public static AdManager create(Application application, String applicationIdentifier) {
        return create(application, applicationIdentifier, StorageOption.INTERNAL);
    }

    public static AdManager create(Application application, String applicationIdentifier, boolean enableAnalytics) {
        return create(application, applicationIdentifier, StorageOption.INTERNAL, enableAnalytics);
    }

    public static AdManager create(Application application, String applicationIdentifier, StorageOption storageOption) {
        return create(application, applicationIdentifier, storageOption, true);
    }

    public static AdManager create(Application application, String applicationIdentifier, StorageOption storageOption, boolean enableAnalytics) {
        return create(application, applicationIdentifier, storageOption, new AppdataNetworking(application), enableAnalytics);
    }

    /**
     * Schedules deletion of the other storage option's data before resolving this option's
     * directory. The resolution throws for EXTERNAL without an SD card, so no AdManager is built
     * in that case.
     */
    public static AdManager create(Application application,
                                    String applicationIdentifier,
                                    StorageOption storageOption,
                                    IAppdataNetworking appdataNetworking,
                                    boolean enableAnalytics) {
        checkForExistingDataAndDeleteIfNeeded(application, applicationIdentifier, storageOption);
        File baseDir = baseDirForStorageOption(application, applicationIdentifier, storageOption);
        return new AdManager(application, applicationIdentifier, baseDir, appdataNetworking, enableAnalytics);
    }

    /**
     * Test-only instance with every collaborator null. Nothing here sets mInitializationDone, so
     * any method calling waitForInit keeps polling; isDownloadingSlotAds answers from the passed
     * flag.
     */
    public AdManager(boolean isDownloadingAdAssets) {

        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mAdInventoryAnalytics = null;
        mNativeRequestQueue = null;

        mTesting_isDownloadingSlotAds = isDownloadingAdAssets;
    }

    /**
     * Must run on the main thread. Argument and permission checks come before any disk or network
     * work. Legacy data is migrated before configureDirectories so a renamed legacy directory
     * becomes the base directory and mkdir is skipped. Initialization starts only after
     * mAdPackagesDownloadQueue exists because the completion callback reads it.
     */
    public AdManager(Application application, String applicationIdentifier, File baseDir, IAppdataNetworking appdataNetworking, boolean enableAnalytics) {
        System.out.println("Richie Ads version 202104018");
        mAppdataNetworking = appdataNetworking;
        Assertions.assertMainThread();

        // TextUtils.isEmpty rejects both null and "" identifiers.
        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        // Both the INTERNET and ACCESS_NETWORK_STATE checks throw IllegalStateException rather
        // than degrading, since refresh later relies on the connectivity service.
        if (application.checkCallingOrSelfPermission(Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException(
                            "Richie requires permission 'android.permission.INTERNET'.");
        }
        if (application.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        // Runs before mBaseDir is assigned, using the directory argument directly.
        migrateLegacyDataDir(application, baseDir);

        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;
        mApplicationLifecycle = new ApplicationLifecycle(mApplication, this);

        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", mApplication, mAppdataNetworking);

        configureDirectories();
        // The completion callback captures this and builds AdOperations from mAdStates and the
        // package download queue created above.
        initializeAdOperations();

        // Shared by MraidManager, which refreshes the script, and copyMraid, which reads it
        // through getMraidFile.
        mMraidFiles = new MraidFiles(mBaseDir, "202104018", ".mraid.js");

        mMraidManager = new MraidManager(BASE_URL_STRING,
                "202104018",
                mBaseDir,
                mExecutor,
                mAppdataNetworking,
                mMraidFiles);
        IAnalyticsUserTokenDownloader tokendownloader =
                new AnalyticsUserTokenDownloader(BASE_URL_STRING + "analytics-upload" + "/v1/new-token", mAppdataNetworking);
        File globalAnalyticsCache = new File(mBaseDir, "analyticscache.json");


        Clock clock = new NormalClock();

        EventStorePlugin[] storingPlugins;

        // The flag only decides whether AdInventoryAnalytics exists and is added as a second
        // storing plugin; the networking layer's plugin is always included. When it is null,
        // registerAdView, logAdDisplayOpportunityEvent and the lifecycle callbacks skip inventory
        // logging.
        if (enableAnalytics) {
            // The supplier returns a new random UUID string on each call.
            mAdInventoryAnalytics = new AdInventoryAnalytics(() -> UUID.randomUUID().toString(), clock);

            storingPlugins = new EventStorePlugin[] {
                    mAppdataNetworking.getEventStorePlugin(),
                    mAdInventoryAnalytics
            };
        } else {
            mAdInventoryAnalytics = null;

            storingPlugins = new EventStorePlugin[] {
                    mAppdataNetworking.getEventStorePlugin()
            };
        }

        mAnalyticsUploader = new AnalyticsUploader(mApplicationIdentifier,
                tokendownloader,
                UiThreadExecutor.INSTANCE,
                mExecutor,
                BASE_URL_STRING + "analytics-upload" + "/v2/events",
                mAppdataNetworking, storingPlugins);
        // Started right away, before ad states finish loading, so analytics events can be queued
        // while waitForInit is still blocking other calls.
        mAnalyticsUploader.start(application);

        File persistentStoreFile = new File(mBaseDir, "persisted_ad_parameters.json");
        // Parameters persist in a JSON file under the base directory; writes run on the shared
        // executor.
        mGlobalParametersStore = new KeyValueStore(persistentStoreFile, mExecutor, clock);

        // A separate queue for MRAID native requests, built without the networking argument the
        // packages queue gets.
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", mApplication);

        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mNativeRequestQueue);
        // Joins analytics, persisted parameters and native requests so MRAID events can reach all
        // three; exposed through getEventProcessor.
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest);
        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Moves the data directory used by early versions of the SDK to the current data directory, unless the
     * destination already exists or is on the SD card.
     */
    public static void migrateLegacyDataDir(Context context, File baseDir) {
        // An existing destination wins; legacy data is never merged into it.
        if (baseDir.exists()) {
            Log.debug("Destination dir already exists, no need to migrate.");
            return;
        }
        File sdCardDir = StorageOption.sdCardFilesDir(context);
        // Compares absolute path prefixes to detect a destination on the SD card, which the rename
        // into that location is not attempted for.
        if (sdCardDir != null && baseDir.getAbsolutePath().startsWith(sdCardDir.getAbsolutePath())) {
            Log.warn("Destination dir is on SD card, not migrating.");
            return;
        }
        File legacyDataDir = getLegacyRichieDataDir(context);
        if (!legacyDataDir.exists()) {
            Log.debug("Legacy data dir doesn't exist, no need to migrate.");
            return;
        }
        // renameTo moves the whole legacy directory; slot ad container dirs are then remapped from
        // the old to the new path. On failure only an error is logged, and the constructor goes on
        // to create an empty base directory.
        if (legacyDataDir.renameTo(baseDir)) {
            AdDiskMapper.migrateSlotAdContainerDirs(legacyDataDir, baseDir);
            Log.debug("Migration successful.");
        } else {
            Log.error("Could not move old data directory.");
        }
    }

    /**
     * Static and independent of any instance. It deletes the data dir for the given storage
     * option, the legacy dir and the analytics database; the other storage option's dir is left
     * alone. Any exception is logged and swallowed.
     */
    public static void reset(Application application, StorageOption storageOption, String applicationIdentifier) {
        Log.info("Deleting all Richie Ads content.");
        try {
            boolean dataDeleted = Helpers.deleteDirectory(baseDirForStorageOption(application, applicationIdentifier, storageOption));
            if (dataDeleted) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }
            File legacyDataDir = getLegacyRichieDataDir(application);
            boolean legacyDataDeleted = Helpers.deleteDirectory(legacyDataDir);
            if (legacyDataDeleted) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdentifier);

        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Uses mkdir, not mkdirs, so the parent storage directory must already exist; a failure is
     * only logged.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        // The callback creates mAdOperations before setting mInitializationDone, which is the
        // order waitForInit callers rely on to see a non-null mAdOperations.
        mAdStates.startManager(mBaseDir, this, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    /**
     * The uploader is invalidated before the base directory is deleted, together with the
     * analytics cache and persisted parameters file inside it; the deletion result is not checked.
     */
    public void invalidate() {
        mAnalyticsUploader.invalidate();

        Helpers.deleteDirectory(mBaseDir);
    }

    /**
     * Logs an analytics event. Consider using more specialized methods, such as
     * {@link #addErrorAnalyticsEvent(JSONArray, JSONObject)}
     * or {@link #addUsageAnalyticsEvent(JSONArray, JSONObject)} when possible
     *
     * @param category the top-level category label
     * @param eventPath the event identifier path elements, appended after the category
     * @param parameters a JSON object, which can be used to provide extra information about the analytics event
     */
    public void addAnalyticsEvent(String category, JSONArray eventPath, JSONObject parameters) {
        // Must run on the main thread and waits for init there. The category becomes the first
        // name element, so category "usage" with path ["article","open"] yields name
        // ["usage","article","open"]. JSON failures are logged, reported and the event dropped.
        Assertions.assertMainThread();
        waitForInit();
        // An empty path would leave a name with only the category, so it is rejected.
        if (eventPath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        JSONObject eventData = new JSONObject();
        JSONArray nameElements = new JSONArray().put(category);
        try {
            for (int i = 0; i < eventPath.length(); i++) {
                nameElements.put(eventPath.get(i));
            }
            eventData.put("name", nameElements);
            eventData.put("parameters", parameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        Event event;
        try {
            // The timestamp is taken when the event is built here, not when the uploader sends it.
            event = Event.createEventWithCurrentTimestamp(eventData);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray eventPath, JSONObject parameters) {
        addAnalyticsEvent("error", eventPath, parameters);
    }

    public void addUsageAnalyticsEvent(JSONArray eventPath, JSONObject parameters) {
        addAnalyticsEvent("usage", eventPath, parameters);
    }

    /**
     * Associates a value with a key, which will be stored persistently.
     */
    public void setGlobalPersistedParameter(String key, String value) {
        // Blocks the calling thread until initialization finishes.
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    /**
     * Unlike set and get, this does not wait for initialization.
     */
    public void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    /**
     * Requires the main thread; a no-op when analytics was disabled at construction.
     */
    public void logAdDisplayOpportunityEvent(String creativeIdentifier) {
        Assertions.assertMainThread();
        waitForInit();
        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.logAdDisplayOpportunityEvent(creativeIdentifier);
        }
    }

    /**
     * Polls every 100 ms with no timeout, so a main-thread caller blocks the UI until
     * initialization finishes. An InterruptedException is logged and polling continues; the
     * interrupt status, cleared by sleep, is not restored.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    /**
     * Adds a persistentListener listener, which will receive persistent callbacks. The listener is removed with {@link #removePersistentListener}.
     * @param listener The listener instance.
     */
    @Override
    public void addPersistentListener(PersistentListener listener) {
        // Duplicates are not filtered, so a listener added twice receives each callback twice and
        // needs two removals.
        Assertions.assertMainThread();
        mPersistentListeners.add(listener);
    }

    /**
     * Removes a persistentListener listener, which was registered with {@link #addPersistentListener}
     * @param listener The listener instance.
     */
    @Override
    public void removePersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        // Removing a listener that was never added returns silently instead of logging.
        if (!mPersistentListeners.contains(listener)) {
            return;
        }
        if (mPersistentListeners.remove(listener)) {
            Log.debug("Persistent listener removed.");
        } else {
            Log.warn("Could not remove persistent listener.");
        }
    }

    /**
     * Adds a slot listener, which will receive long-lasting callbacks from all slots. The listener is removed with {@link #removeSlotListener}.
     * @param listener The listener instance.
     */
    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        mSlotListeners.add(listener);
    }

    /**
     * Removes a slot listener, which was registered with {@link #addSlotListener}.
     * @param listener The listener instance.
     */
    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (!mSlotListeners.contains(listener)) {
            return;
        }
        if (mSlotListeners.remove(listener)) {
            Log.debug("Slot listener removed.");
        } else {
            Log.warn("Could not remove slot listener.");
        }
    }


    @Override
    public Ad getAd(String identifier, File containerDir) {
        // Returns null when initialization finished without creating mAdOperations.
        waitForInit();
        if(mAdOperations==null){
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }

        return mAdOperations.getAd(identifier, containerDir);
    }

    @Override
    public List<String> getAdIdentifiers(File containerDir) {
        // Reads directory identifiers straight from mAdStates, so it does not need mAdOperations.
        waitForInit();
        return mAdStates.getAdIdentifiers(containerDir);
    }

    @Override
    @Deprecated
    public void pageViewDidOccur() {
        // Forwards with the fixed page identifier "page".
        pageViewDidOccur("page");
    }

    @Override
    @Deprecated
    public void pageViewDidOccur(String pageIdentifier) {
        Assertions.assertMainThread();
        // Starts slot ads implicitly; setUsesSlotAds waits for initialization on the main thread.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        // Passes no section and false, whereas the two-argument overload passes its section and
        // true.
        mSlotAdManager.pageViewDidOccur(pageIdentifier, null, false);
    }

    @Override
    @Deprecated
    public void pageViewDidOccur(String pageIdentifier, String sectionIdentifier) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        mSlotAdManager.pageViewDidOccur(pageIdentifier, sectionIdentifier, true);
    }


    @Override
    public void registerAdView(AdView adView, String creativeIdentifier) {
        // Does nothing for a null creative identifier or when analytics is disabled; otherwise the
        // view's appear and disappear callbacks log inventory events.
        if (creativeIdentifier == null || mAdInventoryAnalytics == null) {
            return;
        }
        adView.addViewDidAppearCallback(() -> mAdInventoryAnalytics.logAdAppearanceEvent(creativeIdentifier));
        adView.addViewDidDisappearCallback(() -> mAdInventoryAnalytics.logAdDisappearanceEvent(creativeIdentifier));
    }

    @Override
    public void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight) {
        // Marks the flight as used before any callback fires. Display and non-display are reported
        // per slot name, and the assertions require slot ads to be started by the time the view
        // calls back.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
        adView.addViewDidNotAppearCallback(() -> {
            Assertions.assertTrue(mSlotAdManager != null);
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        });
    }

    /** Set up automatic fetching of ads and mapping AdViews with SlotAdFlights to particular slots.
     */
    public void setUsesSlotAds() {
        // Idempotent: a second call only warns. It waits for initialization first because
        // startSlotAdManager uses the base directory and the parameter store.
        Assertions.assertMainThread();
        waitForInit();

        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }

        startSlotAdManager();
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // True when the test flag is set, or when slot ads exist and SlotAdManager reports an
        // active download; false before slot ads are started.
        return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    @Override
    public SlotAdFlight nextFlightForSlot(String slotName) {
        // Main thread only; slot ads are started on first use, as in pageViewDidOccur.
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }

        return mSlotAdManager.nextFlightForSlot(slotName);
    }



    @Override
    public boolean isLoadingAd(String identifier, File containerDir) {
        // Reports false, as "not loading", when initialization produced no AdOperations.
        waitForInit();
        if(mAdOperations==null){
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(identifier, containerDir);
    }


    @Override
    public void loadAd(String identifier, URL url, long length, File containerDir) {
        waitForInit();
        if(mAdOperations==null){
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.loadAd(identifier, url, length, containerDir);
    }

    @Override
    public boolean hasLoadedAd(String identifier, File containerDir) {
        // True only when the state is EXISTS and the ad's local index file is still on disk, so an
        // index deleted outside the SDK counts as not loaded.
        waitForInit();
        Ad ad =  mAdStates.getAd(identifier, containerDir);
        return ad != null && ad.getState() == Ad.State.EXISTS &&  ad.getLocalIndex().exists();
    }

    @Override
    public void deleteAd(String identifier, File containerDir) {
        // A null mAdOperations makes this and deleteContainer log and return without deleting
        // anything.
        waitForInit();
        if(mAdOperations==null){
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(identifier, containerDir);
    }

    @Override
    public void deleteContainer(File containerDir) {
        waitForInit();
        if(mAdOperations==null){
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteContainer(containerDir);
    }

    @Override
    public boolean copyMraid(String dirName, File toDirectory) {
        Log.debug("Copying MRAID...");

        File mraidFile = mMraidFiles.getMraidFile();
        File targetPath = new File(toDirectory, dirName + File.separator + "mraid.js");

        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.getPath());
            return false;
        }

        if (!Helpers.copyFile(mraidFile, targetPath)) {
            Log.warn("Could not copy MRAID to " + targetPath.getPath());
            return false;
        }

        return true;
    }


    @Override
    public void onAppToBackground() {
        Log.debug("");
        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.endSession();
        }
        mAnalyticsUploader.pause();
    }

    @Override
    public void onAppToForeground() {
        Log.debug("");
        refresh();
        mAnalyticsUploader.resume();
        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.startSession();
        }
    }

    /**
     * The selector URL embeds the application identifier; if it cannot be parsed the method
     * returns with mSlotAdManager still null. Selector script, ETag and state files live in the
     * base directory, and ad content goes under its "ads" subdirectory.
     */
    private void startSlotAdManager() {

        URL adSelectorUrl = URLDownload.getUrlFromString(BASE_URL_STRING + "slots/v2/android/" + mApplicationIdentifier + "/adselector.js");
        if (adSelectorUrl == null) {
            Log.error("Invalid URL.");
            return;
        }

        final SlotAdFiles slotAdFiles = new SlotAdFiles(
                UiThreadExecutor.INSTANCE, mExecutor,
                new File(mBaseDir, "adselectorv2.js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev2.json"));
        // The selector is downloaded into memory, not to a file; SlotAdFiles persists it.
        final URLDownload downloadFactory = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(adSelectorUrl);
        final SlotAdSelectorDownloader adSelectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, downloadFactory);
        mSlotAdManager = new SlotAdManager(slotAdFiles, adSelectorDownloader, new File(mBaseDir, "ads"), this, this, this, mGlobalParametersStore, this);
    }

    /**
     * Nothing is done when the ad selector is injected.
     */
    @Override
    public void onAdSelectorInjected() {

    }

    /**
     * Both slot callbacks are forwarded to the main thread for the registered SlotListeners.
     */
    @Override
    public void onAllAdsComplete() {
        postAllAdsDownloaded();
    }

    @Override
    public void onAdAvailable(SlotAdFlight slotAdFlight, String slot) {
        postAdAvailable(slotAdFlight, slot);
    }

    /**
     * Offline, nothing refreshes, neither MRAID nor slot ads; slot ads refresh only once started.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }

        mMraidManager.refresh();

        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return mNativeRequestQueue;
    }

    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    public IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    private boolean isInternetConnectionAvailable() {
        // getActiveNetworkInfo returns null with no active network, and a network still connecting
        // counts as available.
        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Callable from any thread. Each post method copies the listener list on the main thread at
     * delivery time, so listeners added or removed during delivery do not disturb the loop.
     */
    public void postOnLoadStarted(String creativeId, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadStarted(creativeId, containerDir);
            }
        });
    }

    public void postOnLoadFailed(String creativeId, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadFailed(creativeId, containerDir);
            }
        });
    }

    public void postOnLoaded(String creativeId, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoaded(creativeId, containerDir);
            }
        });
    }

    public void postOnDownloadProgress(String creativeId, File containerDir, long dataReceived, long dataLength) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                // Received and total byte counts are passed through unchanged.
                listener.onDownloadProgress(creativeId, containerDir, dataReceived, dataLength);
            }
        });
    }

    public void postOnDownloadStarted(String creativeId, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadStarted(creativeId, containerDir);
            }
        });
    }

    public void postOnLocalCopyStarted(String creativeId, File containerDir) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLocalCopyStarted(creativeId, containerDir);
            }
        });
    }

    /**
     * A snapshot lets a listener remove itself from inside a callback without a
     * ConcurrentModificationException on the live list.
     */
    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList<>(mPersistentListeners);
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            for (SlotListener listener : getSlotListenersCopy()) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    private void postAdAvailable(SlotAdFlight slotAdFlight, String presenterId) {
        mMainThreadHandler.post(() -> {
            for (SlotListener listener : getSlotListenersCopy()) {
                listener.onAdAvailable(slotAdFlight, presenterId);
            }
        });
    }

    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    /**
     * This interface is used for receiving persistent callbacks from the AdManager. Methods are called on the
     * main thread.
     */
    public static abstract class PersistentListener {

        /**
         * Every callback has an empty default, so subclasses override only the events they need.
         */
        public void onLoadStarted(String creativeId, File containerDir) {

        }

        public void onLoadFailed(String creativeId, File containerDir) {

        }

        public void onLoaded(String creativeId, File containerDir) {

        }

        public void onDownloadStarted(String adIdentifier, File containerDir) {

        }

        public void onDownloadProgress(String adIdentifier, File containerDir, long dataReceived, long dataLength) {

        }

        public void onLocalCopyStarted(String adIdentifier, File containerDir) {

        }

    }

    /**
     * This interface is used for receiving persistent callbacks from all slots.
     */
    public interface SlotListener {

        /**
         * Called when an ad is available for a specified slot.
         *
         * @param slotAdFlight the ad flight for the specified slot.
         */
        void onAdAvailable(SlotAdFlight slotAdFlight, String presenterId);

        /**
         * Called when all slot ads have finished downloading.
         */
        void onAllAdsDownloaded();
    }
}
