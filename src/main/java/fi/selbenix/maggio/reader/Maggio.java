/*
 * Sets up and holds the reader's shared services (ad manager, a two-level image cache, rule
 * engine, a download-backed loading factory and a render queue) and hands them to the issues it
 * creates or loads. configureInstance builds one shared instance, and getInstance throws until
 * that has happened; invalidateInstance only drops the reference. Issues are loaded on the
 * file-system executor, and the result is posted back to the main thread, where the issue's
 * rendering-lifecycle listener is registered with the rule engine. deleteLibraryIssue removes that
 * listener and the issue's files. Presentation infos are stored under random UUID keys and fan
 * analytics events out to the listeners registered on them.
 */
package fi.selbenix.maggio.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.NormalClock;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Maggio {

    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";

    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";

    /**
     * Public and mutable; in this class it is set by configureInstance and cleared by
     * invalidateInstance.
     */
    public static Maggio INSTANCE;

    /**
     * Created lazily by getGlobalKeyValueStore under the class lock, and shared by every Maggio
     * instance.
     */
    public static KeyValueStore mKeyValueStore;

    @NonNull
    public AdManager mAdManager;
    public ImageCacheManager mImageCacheManager;
    public Executor mFileSystemExecutor;
    public Factory mFactory;
    public RuleEngine mRuleEngine;
    public ImageRenderQueue mImageRenderQueue;
    public BookmarksGateway mBookmarksGateway;
    public HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;

    /**
     * These two flags are copied into each LibraryIssue when it is constructed, so changing them
     * later affects only issues created or loaded afterwards.
     */
    public boolean mDisablePreplacedAds = false;
    public boolean mEnableCrosswords = false;

    /**
     * Requires permissions 'android.permission.INTERNET' and
     * 'android.permission.ACCESS_NETWORK_STATE'.
     */
    public Maggio(@NonNull AdManager adManager, Executor fileSystemExecutor,
                  @NonNull Display display, @NonNull Context context,
                  @NonNull UrlDownloadFactory appdataNetworking) {
        System.out.println("Maggio version 202104018");

        // The constructor must run on the main thread; the assertion runs before any permission
        // check or global setup.
        Assertions.assertMainThread();

        // Test that the client has given required permissions
        int result = context.checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        if(result != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.INTERNET + "'.");
        }
        result = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if(result != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }

        // maxMemory is in bytes and is turned into whole MiB. For example, a 192 MiB heap gives
        // 201326592 / 1024 / 1024 = 192, which is below 256, so the device counts as low-memory
        // and MaggioGlobals.CANVAS will reject bitmaps larger than the screen.
        boolean isLowMemoryDevice = Runtime.getRuntime().maxMemory() / 1024 / 1024 < 256;
        DisplayResolution displayResolution = new DisplayResolution(display, context);

        MaggioGlobals.CANVAS.setDeviceInfo(isLowMemoryDevice, displayResolution);

        // Issue receives both orientations' screen sizes, the raw heap limit in bytes (not MiB)
        // and the device DPI.
        Issue.configure(new DisplayEnvironment(
                displayResolution.portraitScreenWidth,
                displayResolution.portraitScreenHeight,
                displayResolution.landscapeScreenWidth,
                displayResolution.landscapeScreenHeight,
                Runtime.getRuntime().maxMemory(),
                Helpers.getDeviceDpi(context)
        ));

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();

        mFileSystemExecutor = fileSystemExecutor;
        // Cache levels 1 and 2 are set up here, and getImageCache(level) looks them up by these
        // same numbers.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);
        mRuleEngine = new RuleEngine();
        // The download queue is not kept as a field; only the Factory holds it.
        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, appdataNetworking);

        // Factory and render queue share the same RuleEngine to which issue lifecycle listeners
        // are added and from which they are removed.
        mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, fileSystemExecutor);
        mImageRenderQueue = new ImageRenderQueue(mRuleEngine);
        mIssuePresentationInfoMap = new HashMap<>();
    }

    /**
     * Explicitly configures the shared instance.
     */
    public static void configureInstance(
        @NonNull AdManager adManager,
        @NonNull Display display, @NonNull Context context
    ) {
        // A second configuration throws instead of replacing the instance; call invalidateInstance
        // first to reconfigure.
        if(INSTANCE != null) {
            throw new IllegalStateException("Instance already configured");
        }
        // Each configured instance gets its own single-thread executor, so its file-system tasks
        // run one at a time in the order they were submitted.
        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();
        UrlDownloadFactory urlDownloadFactory = AdsPrivateApi.getAppdataNetworking(adManager);
        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, context, urlDownloadFactory);
    }

    @NonNull
    public static synchronized KeyValueStore getGlobalKeyValueStore(@NonNull Context context) {
        if(mKeyValueStore == null) {
            File cacheDir = getGlobalParametersStoreFile(context);
            Executor ruleExecutor = Executors.newSingleThreadExecutor();
            mKeyValueStore = new KeyValueStore(cacheDir, ruleExecutor, new NormalClock());
        }
        return mKeyValueStore;
    }

    @NonNull
    public static File getGlobalParametersStoreFile(@NonNull Context context) {
        // Lives in the app's cache directory, which Android may clear, so the stored parameters
        // can disappear between runs.
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "maggio-globalparameters.json");
    }

    /**
     * @throws IllegalStateException If the shared instance has not been configured yet
     */
    public static Maggio getInstance() {
        if(INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return INSTANCE;
    }

    /**
     * The caller needs to ensure this does not get called when there are objects that use the
     * shared instance returned by {@link #getInstance()}.
     */
    public static void invalidateInstance() {
        // Clears only the static reference; the old instance's executor, caches and listeners are
        // not shut down here.
        INSTANCE = null;
    }

    public static boolean isInstanceConfigured() {
        return INSTANCE != null;
    }

    @Deprecated
    public IssueMeta createIssueMeta(String id, File basePath) {
        // Unlike createLibraryIssue, this registers no rendering-lifecycle listener with the rule
        // engine.
        return new IssueMeta(id, basePath, mAdManager, mFactory, mFileSystemExecutor);
    }

    public LibraryIssue createLibraryIssue(String id, File basePath) {
        // An empty id is rejected with IllegalArgumentException before anything is registered.
        if(id.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }
        // create may return null; then nothing is registered and the LibraryIssue receives null as
        // its listener.
        IssueRenderingLifecycle ircListener = IssueRenderingLifecycle.create(id);
        if(ircListener != null) {
            mRuleEngine.addRenderingLifecycleListener(ircListener);
        }
        return new LibraryIssue(id, basePath, mAdManager, mFactory, mFileSystemExecutor, ircListener, mDisablePreplacedAds, mEnableCrosswords);
    }

    public void deleteLibraryIssue(LibraryIssue issue) {
        // The base path is read after willBeDeleted and before invalidate, and the directory is
        // deleted last, after the listener has been removed from the rule engine.
        issue.willBeDeleted();
        File basePath = issue.getBasePath();
        issue.invalidate();

        // The cast expects the stored listener to be the IssueRenderingLifecycle given at
        // construction; removing it stops the rule engine from notifying a deleted issue.
        IssueRenderingLifecycle listener = (IssueRenderingLifecycle)issue.getCommonBitmapManagerInfoLoadListener();
        if(listener != null) {
            mRuleEngine.removeRenderingLifecycleListener(listener);
        }

        // A null base path skips the disk deletion but still completes the in-memory teardown
        // above.
        if(basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    public void deletePresentationInfo(String identifier) {
        // Clearing the removed info's listeners means it stops forwarding events even if a caller
        // still holds it.
        IssuePresentationInfo info = mIssuePresentationInfoMap.remove(identifier);
        if(info != null) {
            info.removeAnalyticsListeners();
        }
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

    /**
     * Valid levels are the ones set up in the constructor, 1 and 2.
     */
    public ImageCache getImageCache(int level) {
        return mImageCacheManager.getCache(level);
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    public IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo info = mIssuePresentationInfoMap.get(identifier);
        // An unknown identifier is logged and null is returned, so callers must handle null.
        if(info == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return info;
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    public String insertNewPresentationInfo(IssuePresentationInfo information) {
        // An info can be inserted only once; because its identifier is set below, inserting it
        // again throws.
        if(information.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }
        String identifier = UUID.randomUUID().toString();
        information.setIdentifier(identifier);
        // The ad inventory logger is added before any listener added later, so it is the first
        // listener in the info's list.
        information.addAnalyticsListener(new AdInventoryEventLogger(information.getIssue(), mAdManager));
        mIssuePresentationInfoMap.put(identifier, information);
        return identifier;
    }

    @Deprecated
    public void loadIssueMeta(String issueID, File basePath, IssueMetaAdditionListener listener) {
        // The deprecated path loads metadata the same way but never registers a
        // rendering-lifecycle listener.
        mFileSystemExecutor.execute(() -> {
            // load on worker thread
            final IssueMeta meta = new IssueMeta(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor);
            // loadMetadata reports failure by returning the exception instead of throwing it; null
            // means success.
            Exception e = meta.loadMetadata();
            // run callbacks on main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                if (e == null) {
                    listener.onLoadedIssueMeta(Maggio.this, meta, basePath);
                } else {
                    // On failure the meta is cancelled, marked for deletion and invalidated before
                    // the listener hears of it; only the id and path, not the meta, go to the
                    // failure callback.
                    meta.cancel();
                    meta.willBeDeleted();
                    meta.invalidate();
                    listener.onFailedLoadingIssueMeta(Maggio.this, issueID, basePath, e);
                }
            });
        });
    }

    public void loadLibraryIssue(String issueID, File basePath, LibraryIssueAdditionListener listener) {
        mFileSystemExecutor.execute(() -> {
            // load on worker thread
            final IssueRenderingLifecycle ircListener = IssueRenderingLifecycle.create(issueID);
            final LibraryIssue issue = new LibraryIssue(issueID, basePath, mAdManager, mFactory,
                mFileSystemExecutor, ircListener, mDisablePreplacedAds, mEnableCrosswords);
            Exception e = issue.loadMetadata();
            // run callbacks on main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                // This registration comes before the success/failure branch, so it happens in both
                // outcomes.
                if (ircListener != null) {
                    mRuleEngine.addRenderingLifecycleListener(ircListener);
                }
                if (e == null) {
                    // Inside these lambdas, this refers to the enclosing Maggio instance, the same
                    // object as Maggio.this in loadIssueMeta.
                    listener.onLoadedLibraryIssue(this, issue, basePath);
                } else {
                    issue.cancel();
                    issue.willBeDeleted();
                    issue.invalidate();
                    listener.onFailedLoadingLibraryIssue(this, issueID, basePath, e);
                }
            });
        });
    }

    public void setBookmarksGateway(BookmarksGateway gateway) {
        mBookmarksGateway = gateway;
    }

    public void setDisablePreplacedAds(boolean disabled) {
        mDisablePreplacedAds = disabled;
    }

    public void setEnableCrosswords(boolean enabled) {
        mEnableCrosswords = enabled;
    }

    @Deprecated
    public interface IssueMetaAdditionListener {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta meta, File basePath);
        void onFailedLoadingIssueMeta(Maggio maggio, String issueID, File basePath, Exception e);
    }

    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue issue, File basePath);
        void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File basePath, Exception e);
    }

    public static class IssuePresentationInfo {
        public String mIdentifier;               // Provided when information is added to Maggio
        public final IssueViewModel mIssue;
        /**
         * Each getter reads from mIssue or mProductTag when called, so a tag set later through
         * setProductTag is still reported.
         */
        public final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        /**
         * Built lazily and cached by getAnalyticsListener, so every call returns the same facade
         * object.
         */
        public AnalyticsListener mAnalyticsListenerFacade;
        public String mProductTag;
        public final List<AnalyticsListener> mClientAnalyticsListeners;

        public IssuePresentationInfo(@NonNull IssueViewModel issue) {
            mClientAnalyticsListeners = new ArrayList<>();
            mIssue = issue;

            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }

        public void addAnalyticsListener(@NonNull AnalyticsListener listener) {
            mClientAnalyticsListeners.add(listener);
        }

        @NonNull
        public AnalyticsListener getAnalyticsListener() {
            if(mAnalyticsListenerFacade == null) {
                // Each method forwards to every client listener in insertion order. Most pass this
                // info's own mAnalyticsInfo in place of the incoming one, while onOpenedTOC and
                // onClosedTOC pass the caller's info through unchanged.
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onIssueReadingActivityDestroy(@NonNull AnalyticsInfo info) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }

                    @Override
                    public void onOpenedTOC(@NonNull AnalyticsInfo info, @Nullable String buttonName) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onOpenedTOC(info, buttonName);
                        }
                    }

                    @Override
                    public void onClosedTOC(@NonNull AnalyticsInfo info, @Nullable String buttonName) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onClosedTOC(info, buttonName);
                        }
                    }

                    @Override
                    public void onNavigatedToPage(
                            @NonNull Activity activity, @NonNull AnalyticsInfo info,int pageIndex,
                            int pageCount, @Nullable String name, @Nullable String destname,
                            @Nullable String usedgesture, @Nullable String method,
                            @Nullable String orientation
                    ) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onNavigatedToPage(
                                activity, mAnalyticsInfo, pageIndex, pageCount, name, destname,
                                usedgesture, method, orientation
                            );
                        }
                    }

                    @Override
                    public void onLinkClicked(
                            @NonNull AnalyticsInfo info, @Nullable String method,
                            @Nullable String linkTarget
                    ) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onLinkClicked(mAnalyticsInfo, method, linkTarget);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(
                            @NonNull AnalyticsInfo info, @Nullable String method,
                            @Nullable String destination
                    ) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onNavigatedToThumbnailGrid(mAnalyticsInfo, method, destination);
                        }
                    }

                    @Override
                    public void onRotated(@NonNull AnalyticsInfo info, @Nullable String orientation) {
                        for(AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(
                        @NonNull AnalyticsInfo analyticsInfo, int pageNumber,
                        @Nullable String puzzleId, @Nullable String selectedSize,
                        @Nullable String identity, @Nullable String page
                    ) {
                        for (AnalyticsListener clientListener : mClientAnalyticsListeners) {
                            clientListener.onDidStartFillingCrossword(
                                mAnalyticsInfo, pageNumber, puzzleId, selectedSize, identity, page
                            );
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        public String getProductTag() {
            return mProductTag;
        }

        public void removeAnalyticsListeners() {
            // Clears every listener, including the ad inventory logger added by
            // insertNewPresentationInfo.
            mClientAnalyticsListeners.clear();
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public void setProductTag(String tag) {
            mProductTag = tag;
        }
    }
}
