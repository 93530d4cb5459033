/*
 * Drives each issue from a download request to a readable LibraryIssue through the Maggio reader
 * library, as one enum instance that configure must set up first, since download dereferences the
 * configurator, catalog and broadcast manager it stores. A request snapshots catalog metadata into
 * a DownloadTask keyed by UUID in mTasks. It then loads or creates a LibraryIssue for the issue's
 * download directory, fetches download info asynchronously, and starts or continues the library
 * download. A load delegate routes library events back into this class. Progress, completion,
 * pause, error and readiness go out as local broadcasts and to each task's weakly held callbacks,
 * and lifecycle events go to an EventListener. Per-task process state is tracked here, some
 * transitions delayed through a Handler, and apart from mTasks the shared maps are plain
 * unsynchronized collections.
 */
package fi.selbenix.editions.internal.service;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.R;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfo;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider;
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.internal.util.LoadDelegateSupport;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.editions.internal.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The single enum constant gives one process-wide instance, and all download state lives in its
 * fields.
 */
public enum IssueDownloader {
    INSTANCE;

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered with that
     * manager in this process get them. ACTION_ERROR is sent by both notifyError and
     * notifyDownloadError.
     */
    public static final String ACTION_PAUSE = "fi.selbenix.maggio.library.intent.action.PAUSE";
    public static final String ACTION_ERROR = "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED";
    public static final String ACTION_ISSUE_READY = "fi.selbenix.maggio.library.intent.action.ISSUE_READY";
    public static final String ACTION_DOWNLOAD_STARTING = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING";
    public static final String ACTION_DOWNLOAD_COMPLETED = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE";

    /**
     * EXTRA_UUID always carries the issue UUID as a string. The byte extras are floats, and
     * EXTRA_PROGRESS is a whole percentage or NO_PROGRESS.
     */
    public static final String EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID";
    public static final String EXTRA_MESSAGE = "fi.selbenix.maggio.library.intent.extra.MESSAGE";
    public static final String EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES";
    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_DOWNLOAD_SPEED_STRING = "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION = "fi.selbenix.maggio.library.intent.extra.PREPARED_FOR_PRESENTATION";

    /**
     * A task's processState starts as null. QUEUED is set in submitDownload, DOWNLOADING on start,
     * resume or progress, and COMPLETING on download completion or presentation preparation.
     * PAUSED and UNKNOWN are set by a cancel that keeps or drops the issue, and READY is set in
     * notifyIssueReady.
     */
    public static final String PROCESS_STATE_UNKNOWN = "UNKNOWN";
    public static final String PROCESS_STATE_QUEUED = "QUEUED";
    public static final String PROCESS_STATE_DOWNLOADING = "DOWNLOADING";
    public static final String PROCESS_STATE_COMPLETING = "COMPLETING";
    public static final String PROCESS_STATE_PAUSED = "PAUSED";
    public static final String PROCESS_STATE_READY = "READY";

    /**
     * The delay, in milliseconds, used for the deferred transitions to DOWNLOADING and COMPLETING.
     */
    public static final long DEFAULT_PROCESS_STATE_CHANGE_DELAY = 500;
    public static final int MSG_CHANGE_PROCESS_STATE = 1;

    /**
     * Tasks hold these callbacks only through WeakReferences, so a caller must keep its own strong
     * reference or the callbacks are silently skipped.
     */
    public interface DownloadCallbacks {
        void onIssueReady(UUID issueId, Intent readingActivityIntent);
        void onDownloadProcessFinished(UUID issueId, Boolean success, Throwable error);
        void onIssueDownloadFailedWithNoEntitlements(UUID issueId);
    }

    /**
     * The key and IV hex strings decrypt the per-issue key. isPreview allows issues with no key
     * data, and isDebug appends exception text to error messages.
     */
    public interface ConfigProvider {
        String dataEncryptionIv();

        String dataEncryptionKey();

        boolean isDebug();

        boolean isPreview();

        float issueMaxZoomFactor();
    }

    /**
     * download calls ensureMaggio before anything uses Maggio.getInstance.
     */
    public interface MaggioConfigurator {
        void ensureMaggio();
    }

    /**
     * The payload of a delayed state-change message. Equality and hash use newState alone, so
     * changes to the same state for different tasks compare equal.
     */
    public static final class ChangeStateData {
        public final DownloadTask task;
        public final String newState;

        private ChangeStateData(DownloadTask task, String newState) {
            this.task = task;
            this.newState = newState;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ChangeStateData.class != o.getClass()) {
                return false;
            }

            ChangeStateData that = (ChangeStateData) o;
            return newState != null ? newState.equals(that.newState) : that.newState == null;
        }

        @Override
        public int hashCode() {
            return newState != null ? newState.hashCode() : 0;
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first initializes
     * IssueDownloader, and construction throws on a thread without a Looper.
     */
    public static class ProcessStateChangeHandler extends Handler {
        public final WeakReference<IssueDownloader> mService;

        public ProcessStateChangeHandler(IssueDownloader downloadService) {
            this.mService = new WeakReference<>(downloadService);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHANGE_PROCESS_STATE:
                    ChangeStateData data = (ChangeStateData) msg.obj;
                    // Applies the deferred state through the immediate setter, which skips the
                    // change when the state is already equal.
                    mService.get().setIssueProcessState(data.task, data.newState);
                    break;
            }
        }
    }

    /**
     * One handler serves all tasks, so removing MSG_CHANGE_PROCESS_STATE clears pending changes
     * for every issue, not just one.
     */
    public Handler mProcessStateChangeHandler = new ProcessStateChangeHandler(this);

    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    /**
     * Sent as EXTRA_PROGRESS when a download is starting or its total size is unknown.
     */
    public static final int NO_PROGRESS = -1;

    /**
     * Formats a speed in bytes per second. For example, 512000 gives 500 kB/s, and 1572864 gives
     * 1536 kB/s, which is above 1024 and so becomes "1.5 MB/s". Exactly 1024 kB/s stays "1024
     * kB/s" because the test is strict, and zero or negative speeds give an empty string.
     * Locale.US keeps the decimal point a dot.
     */
    public static String getDownloadSpeedString(double bytesPerSecond) {
        if (bytesPerSecond > 0) {
            double speed = bytesPerSecond / 1024;
            String prefix = "kB/s";
            if (speed > 1024) {
                speed /= 1024.0;
                prefix = "MB/s";
                return String.format(Locale.US, "%.1f", speed) + " " + prefix;
            } else {
                return String.format(Locale.US, "%.0f", speed) + " " + prefix;
            }
        } else {
            return "";
        }
    }

    /**
     * A plain subclass with no overrides, created in configure and kept in mQueryHandler.
     */
    public static class DownloadServiceAsyncQueryHandler extends AsyncQueryHandler {
        public DownloadServiceAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
    }

    /**
     * A mutable record for one issue. startMillis is the base of the completion duration,
     * timesStarted counts submitDownload calls, downloadInfo is filled when the info request
     * succeeds, and mLibraryIssue is set in onLibraryIssue.
     */
    public static class DownloadTask {
        public long    startMillis    = System.currentTimeMillis();
        public UUID    issueId;
        public String  notificationTag;
        public ContentValues issueValues;
        public DistDownloadInfo downloadInfo;

        public int timesStarted;

        public String processState;

        public ArrayList<WeakReference<DownloadCallbacks>> listeners = new ArrayList<>();
        public LibraryIssue mLibraryIssue;

        public DownloadTask(UUID issueId, ContentValues values, DownloadCallbacks listener) {
            super();
            this.issueId = issueId;
            this.issueValues = values;
            addListener(listener);
        }

        /**
         * Rejects null, and prunes cleared references while it scans. Duplicates are found by
         * identity, so the same callback object is held at most once.
         */
        public void addListener(DownloadCallbacks listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener must be non null");
            }

            Iterator<WeakReference<DownloadCallbacks>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<DownloadCallbacks> ref = iterator.next();
                DownloadCallbacks existing = ref.get();
                if (existing == null) {
                    Log.warn("existing listener already detached, removing entry");
                    iterator.remove();
                } else {
                    if (existing == listener) {
                        Log.debug("listener already registered: " + listener);
                        return;
                    }
                }
            }

            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * These collaborators are assigned in configure and must be set before any download.
     */
    public LocalBroadcastManager mBroadcastManager;

    public IssueCatalog mIssueCatalog;
    public StorageOption mStorageLocation;
    public ConfigProvider mConfigProvider;
    public final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;
    public EventListener mEventListener;
    public ErrorHandler mErrorHandler;
    public MaggioConfigurator mMaggioConfigurator;
    /**
     * Filled lazily in download from the holder. The task-level download cancels with an error if
     * it is still null.
     */
    public DistDownloadInfoProvider mDownloadInfoProvider;
    public Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();

    /**
     * The time of the last progress broadcast for each issue, used to throttle broadcasts. Entries
     * are removed on cancel and when the issue is ready.
     */
    public Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();

    /**
     * A UUID is a key here from task creation until cancel or readiness, which is how duplicate
     * requests and isIssueDownloading are decided.
     */
    public final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();
    /**
     * Caches the LibraryIssue per UUID so a later submit reuses it instead of loading it from disk
     * again.
     */
    public Map<UUID, LibraryIssue> mIssues = new HashMap<>();
    /**
     * Marks issues with an outstanding download-info request. Removing a UUID makes the later
     * reply be ignored, which is how cancel and delete drop an in-flight request.
     */
    public Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();

    public Context             mContext;
    public AsyncQueryHandler   mQueryHandler;


    public void configure(Context context, StorageOption storageLocation, IssueCatalog catalog,
                          ConfigProvider config, EventListener eventListener, ErrorHandler errorHandler,
                          MaggioConfigurator configurator) {
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mQueryHandler = new DownloadServiceAsyncQueryHandler(context.getContentResolver());
        mStorageLocation = storageLocation;
        mIssueCatalog = catalog;
        mConfigProvider = config;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = configurator;
    }

    /**
     * When a task already exists, the given listener is neither added nor told anything. Instead
     * the existing task's listeners receive a failure, and the running download continues.
     */
    public void download(final UUID uuid, DownloadCallbacks listener) {
        Assertions.assertMainThread();

        mMaggioConfigurator.ensureMaggio();

        if (mDownloadInfoProvider == null) {
            mDownloadInfoProvider = DistDownloadInfoProviderHolder.INSTANCE.getDownloadInfoProvider();
        }

        Log.debug("uri: " + uuid + ", listener: " + listener);

        DownloadTask task = mTasks.get(uuid);
        if (task == null) {
            startDownload(uuid, listener);
        } else {
            Log.warn("Issue is already downloading: " + uuid);
            onDownloadProcessFinished(task, false, new Exception("Issue already being downloaded/processed"));
        }
    }

    /**
     * Broadcasts ACTION_DOWNLOAD_STARTING before checking that the catalog has the issue, so
     * receivers also see it for unknown issues. An unknown issue creates no task and reports
     * failure straight to the listener, while a null listener with a known issue makes the
     * DownloadTask constructor throw.
     */
    private void startDownload(UUID uuid, DownloadCallbacks listener) {
        ContentValues values = new ContentValues();
        boolean issueExists;
        MaggioIssue issue = mIssueCatalog.issue(uuid);
        issueExists = issue != null;

        notifyDownloadStarting(uuid);

        if (issueExists) {
            // These values travel with the task and are what every EventListener call receives.
            // The guid equals uuid.toString, which later code relies on when it rebuilds the
            // directory path.
            values.put("package_version", issue.getPackageVersion());
            values.put("metadata_version", issue.getMetadataVersion());
            values.put("name", issue.getName());
            values.put("product_name", issue.getProductName());
            values.put("guid", uuid.toString());
            values.put("is_available_free", issue.isAvailableFree());
            values.put("product_tag", issue.getProductTag());

            DownloadTask task = new DownloadTask(uuid, values, listener);
            // The task must be in mTasks before submitDownload, because onLibraryIssue looks it up
            // and returns early when it is missing.
            mTasks.put(uuid, task);

            submitDownload(task);
        } else {
            Log.error("no such issue to download, uri: " + uuid);
            listener.onDownloadProcessFinished(uuid, false, new Exception("Issue not found"));
        }
    }

    /**
     * The cancel deletes the issue's disk state and LibraryIssue, and tells the old listeners the
     * process finished successfully. It does nothing when no task exists.
     */
    public void cancelAndRestartDownload(UUID uuid) {
        Assertions.assertMainThread();
        mIssuesWaitingForDownloadInformation.remove(uuid);

        DownloadTask task = mTasks.get(uuid);
        if (task != null) {
            cancelDownload(uuid, true, false);
            // The task object stays usable after cancelDownload removes it from mTasks. Its first
            // listener still alive is reused for the new download.
            for (WeakReference<DownloadCallbacks> ref : task.listeners) {
                DownloadCallbacks listener = ref.get();
                if (listener != null) {
                    startDownload(uuid, listener);
                    break;
                }
            }
        }
    }

    /**
     * When cancelIssue is true the issue's data and catalog state are deleted; when false the task
     * is paused and set to PAUSED.
     */
    public void cancelDownload(UUID uuid, boolean cancelIssue) {
        Assertions.assertMainThread();
        cancelDownload(uuid, cancelIssue, false);
    }

    /**
     * If no task is found, the listener notification below does nothing, but with isError the
     * error broadcast is still sent.
     */
    private void cancelDownload(UUID uuid, boolean cancelIssue, boolean isError) {
        Assertions.assertMainThread();

        mLastNotificationPostDates.remove(uuid);

        DownloadTask task = mTasks.get(uuid);

        if (task != null) {
            // This removes the task from mTasks before deleteIssue runs, so deleteIssue finds no
            // task and does not cancel it a second time.
            cancelDownloadTaskAndNotify(uuid, task, !cancelIssue);
            if (cancelIssue) {
                deleteIssue(uuid);
            }

            if (cancelIssue) {
                mEventListener.onDownloadCancelled(task.issueValues);
            } else {
                mEventListener.onProcessingStopped(task.issueValues);
            }
        } else {
            Log.warn("could not find task to be cancelled, uri: " + uuid);
        }

        // On the error path listeners get success false, and otherwise success true, even when the
        // issue was deleted.
        if (isError) {
            notifyDownloadError(uuid);

            onDownloadProcessFinished(task, false, new Exception("Download cancelled because an error."));
            return;
        }

        onDownloadProcessFinished(task, true, null);
    }

    /**
     * Public and usable without a running task. It marks the catalog entry as not on disk, stops
     * any task and drops the cached LibraryIssue.
     */
    public void deleteIssue(UUID uuid) {
        mIssueCatalog.updateOnDiskStateForIssue(uuid, false, false, null);

        DownloadTask task = mTasks.get(uuid);
        if (task != null) {
            cancelDownloadTaskAndNotify(uuid, task, false);
        }

        deleteLibraryIssue(uuid);
    }

    /**
     * Calls the callback at once when there is nothing to delete, and otherwise hands it to the
     * background deletion. Removal of the ads container is posted to the main executor either way.
     */
    public void cleanIssueDownloadDir(Context context, String issueId, AdManager adManager, IOUtils.DeleteCompletion callback) {
        File downloadDir = DataStorage.issueDownloadDir(context, mStorageLocation, issueId);
        if (downloadDir == null || !downloadDir.exists()) {
            if (callback != null) {
                callback.onDeletionCompleted();
            }
        } else {
            IOUtils.deleteDirQuietlyInBackground(downloadDir, callback);
        }

        // Ad container is removed on the main thread
        final File adsDir = new File(downloadDir, "ads");
        mMainThreadExecutor.execute(() -> adManager.deleteContainer(adsDir));
    }

    /**
     * Clears only the LibraryIssue cache and the waiting flags, leaving mTasks and the catalog
     * untouched. The map is cleared after the loop rather than changed inside it, and Maggio
     * deletion runs on the calling thread here.
     */
    public void deleteAllIssues() {
        Set<UUID> keySet = mIssues.keySet();
        for (UUID uri : keySet) {
            mIssuesWaitingForDownloadInformation.remove(uri);

            LibraryIssue libraryIssue = mIssues.get(uri);
            Maggio.getInstance().deleteLibraryIssue(libraryIssue);
        }

        mIssues.clear();
    }

    /**
     * Clearing the waiting flag makes any pending download-info reply be ignored. The Maggio
     * deletion is posted to the main executor, but the cache entry is removed at once.
     */
    private void deleteLibraryIssue(UUID uuid) {
        mIssuesWaitingForDownloadInformation.remove(uuid);

        final LibraryIssue libraryIssue = mIssues.get(uuid);
        if (libraryIssue != null) {
            mMainThreadExecutor.execute(() -> Maggio.getInstance().deleteLibraryIssue(libraryIssue));
            mIssues.remove(uuid);
        }
    }

    /**
     * Also true while the issue is being processed or prepared for presentation, not only while
     * bytes are transferring.
     */
    public boolean isIssueDownloading(UUID uuid) {
        Assertions.assertMainThread();
        return mTasks.get(uuid) != null;
    }


    /**
     * Loads the existing library issue for the task or creates a new one.
     */
    private void submitDownload(final DownloadTask task) {
        final UUID issueUri = task.issueId;
        final ContentValues values = task.issueValues;

        // Get GUID
        final String guid = values.getAsString("guid");

        final File downloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueUri.toString());
        task.timesStarted++;
        // Set immediately rather than delayed, so the task shows QUEUED while its LibraryIssue is
        // resolved.
        setIssueProcessState(task, PROCESS_STATE_QUEUED);

        LibraryIssue libraryIssue = mIssues.get(issueUri);

        // There are four cases. With an existing directory, a cached issue is reused and otherwise
        // loaded from disk. Without a directory, a cached issue gets its directory recreated and
        // is reused, and otherwise a fresh issue is created.
        if (downloadDir != null && downloadDir.exists()) {
            Log.debug("loading libraryIssue from existing data");

            if (libraryIssue != null) {
                onLibraryIssue(issueUri, libraryIssue, values);
            } else {
                Maggio.getInstance().loadLibraryIssue(guid, downloadDir, new Maggio.LibraryIssueAdditionListener() {
                    @Override
                    public void onLoadedLibraryIssue(Maggio library, LibraryIssue libraryIssue, File issueDirectory) {
                        onLibraryIssue(issueUri, libraryIssue, values);
                    }

                    @Override
                    public void onFailedLoadingLibraryIssue(Maggio library, String issueID, File issueDirectory, Exception e) {
                        Log.error("issueID: " + issueID + ", filePath: " + issueDirectory, e);
                        // A failed load from disk drops the cached issue, starts a fresh
                        // LibraryIssue on the same directory and reports onDownloadFailed.
                        deleteIssueDirAndDownload(downloadDir, issueUri, guid, values);
                        mEventListener.onDownloadFailed(task.issueValues);
                    }
                });
            }
        } else {
            Log.debug("no previous issue directory, create");

            if (libraryIssue != null && downloadDir != null) {
                if (!downloadDir.mkdirs()) {
                    Log.warn("Could not create directory: " + downloadDir);
                }
                onLibraryIssue(issueUri, libraryIssue, values);
            } else {
                downloadNewIssue(downloadDir, issueUri, guid, values);
            }
        }
    }

    /**
     * Drops the cached LibraryIssue and any pending info wait, then creates a new LibraryIssue on
     * the same directory.
     */
    private void deleteIssueDirAndDownload(final File downloadDir, final UUID uri, final String guid, final ContentValues values) {
        deleteLibraryIssue(uri);
        downloadNewIssue(downloadDir, uri, guid, values);
    }

    private void downloadNewIssue(File downloadDir, UUID uri, String guid, ContentValues values) {
        // File.mkdirs also returns false when the directory already exists, so this warning can
        // appear without any failure.
        if (!downloadDir.mkdirs()) {
            Log.warn("Could not create directory: " + downloadDir);
        }
        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(guid, downloadDir);
        onLibraryIssue(uri, libraryIssue, values);
    }

    /**
     * Every path to a LibraryIssue ends here. It links the issue to the task, installs a fresh
     * load delegate and then picks the next step from the issue's state.
     */
    private void onLibraryIssue(final UUID uri, LibraryIssue mLibraryIssue, ContentValues values) {
        Log.debug("onLibraryIssue: " + mLibraryIssue + ", values: " + values);

        final DownloadTask task = mTasks.get(uri);
        // The issue may arrive after the asynchronous load in submitDownload, by which point a
        // cancel can have removed the task.
        if (task == null) {
            // task has been cancelled while this callback was on a pipeline. 
            Log.warn("libraryIssue received but task already removed, issueUri: " + uri);
            return;
        }

        // Keeps the first issue cached for a UUID, while the task always takes the issue passed
        // in.
        if (!mIssues.containsKey(uri)) {
            mIssues.put(uri, mLibraryIssue);
        }
        task.mLibraryIssue = mLibraryIssue;

        // guid and downloadDir are rebuilt from the UUID so the FileNotFoundException retry below
        // can start a new issue in the same place.
        final String guid = uri.toString();
        final File downloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, guid);
        mLibraryIssue.setLoadDelegate(new LoadDelegateSupport() {
            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue) {
                Log.debug("libraryIssueStartedDownload");
                setIssueProcessState(task, PROCESS_STATE_DOWNLOADING);
                mEventListener.onDownloadBegan(task.issueValues);
            }

            @Override
            public void libraryIssueResumedDownload(LibraryIssue libraryIssue) {
                setIssueProcessState(task, PROCESS_STATE_DOWNLOADING);
                mEventListener.onDownloadResumed(task.issueValues);
            }

            @Override
            public void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long downloadedBytes, long expectedBytes) {
                // Called for every library progress report. Throttling and the percentage
                // calculation happen in notifyDownloadProgressed.
                notifyDownloadProgressed(uri, downloadedBytes, expectedBytes,
                        libraryIssue.getLoadState().getCurrentDownloadSpeed(),
                        libraryIssue.isPreparedForPresentation());
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue) {
                notifyDownloadCompleted(uri);
            }

            @Override
            public void libraryIssueFinishedProcessing(LibraryIssue libraryIssue) {
                mEventListener.onProcessingCompleted(task.issueValues);
            }

            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue) {
                // The catalog is marked as on disk before preparation starts, so a failed
                // preparation still leaves it marked until the cancel that follows deletes it.
                mIssueCatalog.updateOnDiskStateForIssue(uri, true, true, new Date());

                startPreparingForPresentation(task, uri, libraryIssue);
            }

            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception loadingException) {
                // A missing file behind the failure restarts the issue from scratch, with no error
                // broadcast and no listener notification.
                if (loadingException != null && loadingException.getCause() instanceof FileNotFoundException) {
                    deleteIssueDirAndDownload(downloadDir, uri, guid, values);
                    return;
                }

                // If the download had not finished, a DownloadErrorException pauses the task and
                // keeps its data, and any other failure deletes the issue. A null load state goes
                // to the already-downloaded branch instead.
                if (libraryIssue.getLoadState() != null && !libraryIssue.getLoadState().isDoneDownloading()) {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + loadingException);

                    boolean cancelIssue = !(loadingException instanceof DownloadErrorException);
                    cancelDownload(uri, cancelIssue, false);
                } else {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, loadingException);

                    // This error path sends its own ACTION_ERROR and failure callback, and the
                    // notifyError below then adds a second broadcast with the exception detail.
                    cancelDownload(uri, false, true);
                }

                notifyError(task, loadingException);
            }

            @Override
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean zippedArchive) {
                // With no download info the data passes through unchanged. Missing issue key data
                // is allowed only in preview apps, and both the app key and the app IV are
                // required before decrypting.
                DataProcessor dataProcessor;
                if (task.downloadInfo == null) {
                    dataProcessor = NoOpDataProcessor.INSTANCE;
                } else {
                    String encryptedIssueDecryptKey = task.downloadInfo.getDecryptKey();
                    String encryptedIssueIvHex = task.downloadInfo.getIv();

                    if (TextUtils.isEmpty(encryptedIssueDecryptKey) || TextUtils.isEmpty(encryptedIssueIvHex)) {
                        if (mConfigProvider.isPreview()) {
                            dataProcessor = NoOpDataProcessor.INSTANCE;
                        } else {
                            throw new IllegalStateException("no encryption keys in issue data for non preview app");
                        }
                    } else {
                        String appKeyHex = getDataEncryptionKey();
                        String appIvHex = getDataEncryptionIv(task.downloadInfo);
                        if (TextUtils.isEmpty(appIvHex) || TextUtils.isEmpty(appKeyHex)) {
                            throw new IllegalStateException("no encryption keys in who-am-i data");
                        }

                        // The issue key is hex-decoded and decrypted with the app key and the
                        // issue IV, then re-encoded as hex. It is passed together with the app IV
                        // to an AES no-padding decryptor.
                        byte[] encryptedIssueDecryptKeyBytes = StringUtils.hexStringToByteArray(encryptedIssueDecryptKey);
                        byte[] issueDecryptKeyBytes = StringUtils.decryptBytes(encryptedIssueDecryptKeyBytes, appKeyHex, encryptedIssueIvHex);
                        String issueDecryptKeyHex = StringUtils.byteArrayToHexString(issueDecryptKeyBytes);

                        dataProcessor = CryptorDataProcessor.newAESNoPaddingDecryptor(appIvHex, issueDecryptKeyHex);
                    }
                }
                return dataProcessor;
            }
        });

        // The order matters: a prepared issue is reported ready at once, and an issue ready for
        // preparation is prepared. An idle issue is started, continued or has its processing
        // resumed, while an issue already loading or with no option left is treated as an opening
        // error.
        if (mLibraryIssue.isPreparedForPresentation()) {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(uri, mLibraryIssue);
        } else if (mLibraryIssue.isReadyToBePreparedForPresentation()) {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, uri, mLibraryIssue);
        } else if (!mLibraryIssue.isLoading()) {
            if (mLibraryIssue.isDownloadStartable()) {
                startDownload(task);
            } else if (mLibraryIssue.isDownloadContinuable()) {
                continueDownload(task);
            } else if (mLibraryIssue.isProcessingContinuable()) {
                mLibraryIssue.continueProcessing();
                mEventListener.onProcessingResumed(task.issueValues);
            } else {
                Log.error("no options to process libraryIssue: " + mLibraryIssue);
                // Broadcasts a generic error, then pauses the task and keeps its data.
                handleIssueOpeningError(task);
            }
        } else {
            Log.error("onLibraryIssue: other state, libraryIssue: " + mLibraryIssue);
            handleIssueOpeningError(task);
        }
    }

    /**
     * Prefers the IV in the issue's download info and falls back to the configured one when it is
     * empty.
     */
    private String getDataEncryptionIv(DistDownloadInfo downloadInfo) {
        String ivHex = downloadInfo.getDataIv();
        if (TextUtils.isEmpty(ivHex)) {
            ivHex = mConfigProvider.dataEncryptionIv();
        }
        return ivHex;
    }

    private String getDataEncryptionKey() {
        return mConfigProvider.dataEncryptionKey();
    }

    private void startDownload(final DownloadTask task) {
        download(task, false);
    }

    private void continueDownload(final DownloadTask task) {
        download(task, true);
    }

    /**
     * Both starting and continuing first fetch download info, because the data processor needs the
     * keys it contains.
     */
    private void download(final DownloadTask task, boolean isContinuing) {
        ContentValues values = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;

        if (mDownloadInfoProvider == null) {
            Log.error("download info provider not set!");

            cancelDownload(task.issueId, true, true);
            return;
        }

        final String issueID = values.getAsString("guid");
        // A missing is_available_free value counts as not free.
        final boolean isAvailableForFree = values.get("is_available_free") != null ? values.getAsBoolean("is_available_free") : false;

        // The UUID is added before the request so the reply can check that the request is still
        // wanted.
        mIssuesWaitingForDownloadInformation.add(task.issueId);

        mDownloadInfoProvider.downloadInfo(issueID, isAvailableForFree, (downloadInfo, exception, error) -> {
            // A cancel or delete in the meantime removed the flag, so this reply is stale and is
            // dropped.
            if (!mIssuesWaitingForDownloadInformation.contains(task.issueId)) {
                return;
            }

            mIssuesWaitingForDownloadInformation.remove(task.issueId);
            if (downloadInfo != null) {
                task.downloadInfo = downloadInfo;

                if (isContinuing) {
                    // Continuing passes no URLs, unlike a fresh start, which supplies the archive
                    // and metadata URLs, versions and variant from the download info.
                    libraryIssue.continueDownload(null, null);
                } else {
                    libraryIssue.startDownload(downloadInfo.getArchiveUrl(),
                            downloadInfo.getMetadataUrl(),
                            downloadInfo.getArchiveVersion(),
                            downloadInfo.getMetadataVersion(),
                            downloadInfo.getVariantName(),
                            null, null, true);
                }

            } else {
                // Deletes the issue, broadcasts an error and reports failure to listeners. The
                // non-entitlement branch below then reports a second failure, so those listeners
                // see two.
                cancelDownload(task.issueId, true, true);

                if (error == DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS) {
                    for (final WeakReference<DownloadCallbacks> listener : task.listeners) {
                        DownloadCallbacks callback = listener.get();
                        if (callback != null) {
                            callback.onIssueDownloadFailedWithNoEntitlements(task.issueId);
                        } else {
                            Log.warn("not notifying about issue ready, listener already released");
                        }
                    }
                } else {
                    onDownloadProcessFinished(task, false, new Exception("Unable to get download info" + error));
                }

            }
        });

    }

    /**
     * The order matters: clear the info wait, cancel the library work and set state, and broadcast
     * ACTION_PAUSE, which is sent even when the issue is being deleted. The task is removed last,
     * so later delegate callbacks find no task.
     */
    private void cancelDownloadTaskAndNotify(UUID uuid, DownloadTask task, boolean keepInAList) {
        mIssuesWaitingForDownloadInformation.remove(uuid);
        cancelDownload(task, keepInAList);
        notifyDownloadPaused(uuid);
        mTasks.remove(uuid);
    }

    /**
     * Exceptions from cancel are logged and swallowed so that the state update, and the task
     * removal by the caller, still happen.
     */
    private void cancelDownload(DownloadTask task, boolean keepIssueInTheList) {
        LibraryIssue mLibraryIssue = task.mLibraryIssue;
        if (mLibraryIssue != null) {
            try {
                mLibraryIssue.cancel();
            } catch (Exception e) {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }
        setIssueProcessState(task, keepIssueInTheList ? PROCESS_STATE_PAUSED : PROCESS_STATE_UNKNOWN);
    }

    /**
     * A null task is ignored, and cleared listener references are logged and skipped.
     */
    private void onDownloadProcessFinished(DownloadTask task, Boolean success, Throwable error) {
        if (task == null) {
            return;
        }

        for (final WeakReference<DownloadCallbacks> listener : task.listeners) {
            DownloadCallbacks callback = listener.get();
            if (callback != null) {
                callback.onDownloadProcessFinished(task.issueId, success, error);
            } else {
                Log.warn("not notifying about issue ready, listener already released");
            }
        }
    }

    private void startPreparingForPresentation(final DownloadTask task, final UUID issueUri, LibraryIssue libraryIssue) {
        Log.verbose("startPreparingForPresentation, uri: " + issueUri);

        // COMPLETING is applied after the default delay, and notifyIssueReady drops it if
        // readiness comes first.
        setIssueProcessState(task, PROCESS_STATE_COMPLETING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        // The zoom factor is applied before preparation and again in notifyIssueReady, which also
        // covers issues that were already prepared.
        libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                notifyIssueReady(issueUri, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error) {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, error);

                notifyError(task, error);

                // After the detailed error broadcast, this cancel deletes the issue and sends a
                // second, generic ACTION_ERROR.
                cancelDownload(issueUri, true, true);
            }
        });
    }

    private void handleIssueOpeningError(DownloadTask task) {
        notifyError(task, (Exception) null);

        cancelDownloadTaskAndNotify(task.issueId, task, true);
    }

    /**
     * In debug builds the exception's toString is wrapped in parentheses and inserted into the
     * localized message, and otherwise the detail is empty.
     */
    private void notifyError(DownloadTask task, Exception error) {
        String errorDetail = "";
        if (mConfigProvider.isDebug() && error != null) {
            errorDetail = " (" + error.toString() + ")";
        }

        notifyError(task, mLocaleContext.getString(R.string.ui_error_generic_issue_open_error, errorDetail));
    }

    private void notifyError(final DownloadTask task, final String errorMessage) {
        Intent intent = new Intent(ACTION_ERROR)
                .putExtra(EXTRA_MESSAGE, errorMessage)
                .putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadStarting(UUID uuid) {
        Intent intent = new Intent(ACTION_DOWNLOAD_STARTING)
                .putExtra(EXTRA_UUID, uuid.toString())
                .putExtra(EXTRA_PROGRESS, NO_PROGRESS);

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Drops reports for tasks already removed. A total size of zero or less counts as unknown and
     * sends NO_PROGRESS as the percentage.
     */
    private void notifyDownloadProgressed(final UUID uri, final long currentSize, final long totalSize, final double downloadSpeed, final boolean preparedForPresentation) {
        DownloadTask task = mTasks.get(uri);
        if (task == null) {
            return;
        }

        boolean useKnownDownloadSize = totalSize > 0;

        // Until the state is DOWNLOADING, each progress call re-queues this change, pushing it
        // back by the delay.
        setIssueProcessState(task, PROCESS_STATE_DOWNLOADING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);

        final long POST_DELAY_MILLIS = 250;
        long lastPostMillis = 0;
        // The first report finds no entry, so it compares against zero and always posts. With a
        // last post at 1000 ms, a report at 1200 is skipped and one at 1250 is posted.
        if (mLastNotificationPostDates.containsKey(uri)) {
            lastPostMillis = mLastNotificationPostDates.get(uri);
        }
        long currentTime = System.currentTimeMillis();
        boolean shouldPost = (currentTime - lastPostMillis) >= POST_DELAY_MILLIS;
        if (shouldPost) {
            postDownloadProgressBroadcast(uri, currentSize, totalSize, downloadSpeed, preparedForPresentation, useKnownDownloadSize);
            mLastNotificationPostDates.put(uri, currentTime);
        }
    }

    private void notifyIssueReady(final UUID uri, LibraryIssue mLibraryIssue) {
        Log.debug("notifyIssueReady for " + uri);

        // Clearing the throttle entry lets the next download of this issue post its first progress
        // report at once.
        mLastNotificationPostDates.remove(uri);
        DownloadTask task = mTasks.get(uri);
        if (task != null) {
            writeEventIssueReady(task.issueValues);

            // Removing the pending changes stops a queued COMPLETING or DOWNLOADING from
            // overwriting READY afterwards.
            mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
            setIssueProcessState(task, PROCESS_STATE_READY);

            mLibraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());

            Log.debug("notifying " + task.listeners.size() + " listeners");
            mIssueCatalog.updateOnDiskStateForIssue(uri, true, true, new Date());

            Intent intent = new Intent(ACTION_ISSUE_READY).putExtra(EXTRA_UUID, task.issueId.toString());
            mBroadcastManager.sendBroadcast(intent);

            // Each live listener gets the reading-activity intent and then a successful finish.
            // The task is removed afterwards, which ends isIssueDownloading.
            for (final WeakReference<DownloadCallbacks> listener : task.listeners) {
                DownloadCallbacks callback = listener.get();
                if (callback != null) {
                    callback.onIssueReady(uri, mLibraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));
                    callback.onDownloadProcessFinished(uri, true, null);
                } else {
                    Log.warn("not notifying about issue ready, listener already released");
                }
            }
            mTasks.remove(uri);
        } else {
            Log.warn("there was no task for uri: " + uri);
        }
    }

    private void notifyDownloadCompleted(final UUID uuid) {
        Log.debug("download completed for: " + uuid);

        DownloadTask task = mTasks.get(uuid);
        // The event gets the time since the task was created, which includes queueing and the
        // download-info request.
        writeEventDownloadCompleted(task);
        // Deferred, so COMPLETING appears only if nothing replaces it within the delay.
        setIssueProcessState(task, PROCESS_STATE_COMPLETING, DEFAULT_PROCESS_STATE_CHANGE_DELAY);
        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED).putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadPaused(UUID uri) {
        Intent intent = new Intent(ACTION_PAUSE).putExtra(EXTRA_UUID, uri.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the generic message with an empty detail, whatever the cause.
     */
    private void notifyDownloadError(UUID uri) {
        Intent intent = new Intent(ACTION_ERROR).putExtra(EXTRA_UUID, uri.toString())
                .putExtra(EXTRA_MESSAGE, mLocaleContext.getString(R.string.ui_error_generic_issue_open_error, ""));
        mBroadcastManager.sendBroadcast(intent);
    }

    private void writeEventDownloadCompleted(DownloadTask task) {
        mEventListener.onDownloadCompleted(task.issueValues, System.currentTimeMillis() - task.startMillis);
    }

    /**
     * The sizes arrive as floats, and the percentage is truncated by the int cast. For example,
     * 3000000 of 12000000 gives 25, while 2999999 gives 24.
     */
    private void postDownloadProgressBroadcast(UUID uri, float currentSize, float totalSize, double downloadSpeed, boolean preparedForPresentation, boolean useKnownDownloadSize) {
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS_CHANGE);
        intent.putExtra(EXTRA_PROGRESS, useKnownDownloadSize ? (int) (currentSize / totalSize * 100) : NO_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_DOWNLOADED_BYTES, currentSize);
        intent.putExtra(EXTRA_PROGRESS_EXPECTED_BYTES, totalSize);
        intent.putExtra(EXTRA_UUID, uri.toString());
        intent.putExtra(EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(downloadSpeed));
        intent.putExtra(EXTRA_PREPARED_FOR_PRESENTATION, preparedForPresentation);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Forwards the issue's ContentValues to the event listener.
     */
    private void writeEventIssueReady(ContentValues task) {
        mEventListener.onDownloadedIssueIsReadyToRead(task);
    }

    // Applies the state change after the given delay, replacing any pending change
    private void setIssueProcessState(DownloadTask task, String processState, long delay) {
        // Requesting the state the task already has queues nothing and leaves any pending change
        // in place.
        if (processState.equals(task.processState)) {
            return;
        }

        ChangeStateData data = new ChangeStateData(task, processState);
        // Removal goes by message code, so it also discards pending changes queued for other
        // tasks.
        mProcessStateChangeHandler.removeMessages(MSG_CHANGE_PROCESS_STATE);
        mProcessStateChangeHandler.sendMessageDelayed(mProcessStateChangeHandler.obtainMessage(MSG_CHANGE_PROCESS_STATE, data), delay);
    }

    /**
     * Applies the state at once and leaves queued delayed changes in place.
     */
    private void setIssueProcessState(DownloadTask task, String processState) {
        if (!processState.equals(task.processState)) {
            task.processState = processState;
            Log.debug("process state updated to: " + processState + " for " + task.issueId);
        }
    }

    /**
     * Each call receives the task's issue values. In this class, onDownloadFailed is called only
     * when loading an existing directory fails.
     */
    public interface EventListener {
        void onDownloadBegan(ContentValues contentValues);

        void onDownloadResumed(ContentValues contentValues);

        void onDownloadCancelled(ContentValues contentValues);

        void onDownloadCompleted(ContentValues contentValues, long millis);

        void onDownloadFailed(ContentValues contentValues);

        void onDownloadedIssueIsReadyToRead(ContentValues contentValues);

        void onProcessingResumed(ContentValues contentValues);

        void onProcessingStopped(ContentValues contentValues);

        void onProcessingCompleted(ContentValues contentValues);
    }

    /**
     * Called when presentation preparation fails, with a description of the LibraryIssue and the
     * error, before the issue is cancelled and deleted.
     */
    public interface ErrorHandler {
        void onIssuePreparationFailed(String details, Throwable error);
    }
}
