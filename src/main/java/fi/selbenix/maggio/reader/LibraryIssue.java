/*
 * Tracks one downloadable issue stored under a base directory: it drives the issue's download,
 * extraction and processing through an IssueLoadContext, then prepares it for the reading screen.
 * It keeps two LoadState copies. mExternalState is read and changed on the thread that owns
 * mCallbackHandler; mInternalState is a clone whose fields change only in tasks on
 * mFileSystemExecutor, and it is what saveState writes to state.json. A caller restores stored
 * progress with loadMetadata and starts work with startDownload, continueDownload or
 * continueProcessing while the state is INITIALIZED. Once isReadyToBePreparedForPresentation
 * holds, it calls startPreparingForPresentation and then intentForReadingActivity. After
 * invalidate, most public methods log and return early or throw.
 */
package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.SpeedTracker;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.SlotAdProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class LibraryIssue {
    /**
     * Name of an empty marker file in the base directory, created once the download completes.
     * This class creates it but never reads or deletes it.
     */
    public static final String IS_READY_FOR_PREPARATION_FILE_NAME = "readyToBePreparedForPresentation";

    /**
     * Receives load progress and outcome. Except for the data processor request, every call goes
     * through a post* method, and each of those skips the call after invalidate or when no
     * delegate is set.
     */
    public interface LoadDelegate {
        /**
         * Asked synchronously by the load context for the processor to use. Whatever this returns,
         * including null, is handed straight back to the context.
         */
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue libraryIssue, boolean unencrypted);
        void libraryIssueStartedDownload(LibraryIssue libraryIssue);
        void libraryIssueResumedDownload(LibraryIssue libraryIssue);
        void libraryIssueDownloadProgressed(LibraryIssue libraryIssue, long totalBytesDownloaded, long expectedTotalBytes);
        void libraryIssueReceivedResponse(LibraryIssue libraryIssue, boolean resumable, long previousTotalBytes);
        void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue libraryIssue, long requiredArchiveDownloadSize);
        void libraryIssueDownloadCompleted(LibraryIssue libraryIssue);
        void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue);
        void libraryIssueFinishedProcessing(LibraryIssue libraryIssue);
        void libraryIssueLoadSucceeded(LibraryIssue libraryIssue);
        void libraryIssueLoadCancelled(LibraryIssue libraryIssue);
        void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception error);
    }

    /**
     * Mutable snapshot of load progress. The same type serves as the main-thread view and as the
     * executor-side copy that gets persisted. Because clone copies every field into a new object,
     * the two copies never share an instance.
     */
    public static class LoadState {
        /**
         * The stage is derived from the three done flags by updateStateAfterEvent, or set directly
         * by the start, cancel and load methods. INVALID is never assigned in this class;
         * isLoading treats it like INITIALIZED.
         */
        public enum State {
            INVALID,
            INITIALIZED,
            DOWNLOADING,
            PROCESSING,
            PROCESSED,
        }

        public State mState;
        public int mMetadataVersion;
        public int mArchiveVersion;
        public boolean mIsDoneDownloading;
        public boolean mIsDoneExtracting;
        public boolean mIsDoneProcessing;
        public float mProcessingProgress;
        public boolean mHasDownloadBegun;
        public long mBytesDownloadedBeforeResume;
        /**
         * Zero or negative means the total is unknown. cleanupDownload resets it to -1, and
         * progress events only overwrite it with positive values.
         */
        public long mTotalBytesDownloaded;
        public long mExpectedTotalBytes;
        /**
         * startDownload sets this to -1. A value of zero or less is filled in from the first
         * required-archive-size event.
         */
        public long mArchiveDownloadSize;
        public long mMetadataDownloadSize;
        public boolean mAreMandatoryPagesProcessed;
        public boolean mHasUnprocessedAdPages;
        /**
         * Bytes per second from the SpeedTracker, or -1 while no measurement exists. The
         * constructor sets -1, and progress events keep writing -1 until a tracker exists.
         */
        public float mCurrentDownloadSpeed;

        public LoadState() {}

        public State getState() { return mState; }
        public void setState(State state) { mState = state; }

        public int getMetadataVersion() { return mMetadataVersion; }
        public void setMetadataVersion(int metadataVersion) { mMetadataVersion = metadataVersion; }

        public int getArchiveVersion() { return mArchiveVersion; }
        public void setArchiveVersion(int archiveVersion) { mArchiveVersion = archiveVersion; }

        public boolean isDoneDownloading() { return mIsDoneDownloading; }
        public void setDoneDownloading(boolean doneDownloading) { mIsDoneDownloading = doneDownloading; }

        public boolean isDoneExtracting() { return mIsDoneExtracting; }
        public void setDoneExtracting(boolean doneExtracting) { mIsDoneExtracting = doneExtracting; }

        public boolean isDoneProcessing() { return mIsDoneProcessing; }
        public void setDoneProcessing(boolean doneProcessing) { mIsDoneProcessing = doneProcessing; }

        public float getProcessingProgress() { return mProcessingProgress; }
        public void setProcessingProgress(float processingProgress) { mProcessingProgress = processingProgress; }

        public boolean hasDownloadBegun() { return mHasDownloadBegun; }
        public void setHasDownloadBegun(boolean hasDownloadBegun) { mHasDownloadBegun = hasDownloadBegun; }

        public long getBytesDownloadedBeforeResume() { return mBytesDownloadedBeforeResume; }
        public void setBytesDownloadedBeforeResume(long bytesDownloadedBeforeResume) { mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume; }

        public long getTotalBytesDownloaded() { return mTotalBytesDownloaded; }
        public void setTotalBytesDownloaded(long totalBytesDownloaded) { mTotalBytesDownloaded = totalBytesDownloaded; }

        public long getExpectedTotalBytes() { return mExpectedTotalBytes; }
        public void setExpectedTotalBytes(long expectedTotalBytes) { mExpectedTotalBytes = expectedTotalBytes; }

        public long getArchiveDownloadSize() { return mArchiveDownloadSize; }
        public void setArchiveDownloadSize(long archiveDownloadSize) { mArchiveDownloadSize = archiveDownloadSize; }

        public long getMetadataDownloadSize() { return mMetadataDownloadSize; }
        public void setMetadataDownloadSize(long metadataDownloadSize) { mMetadataDownloadSize = metadataDownloadSize; }

        public boolean areMandatoryPagesProcessed() { return mAreMandatoryPagesProcessed; }
        public void setMandatoryPagesProcessed(boolean areMandatoryPagesProcessed) { mAreMandatoryPagesProcessed = areMandatoryPagesProcessed; }

        public boolean hasUnprocessedAdPages() { return mHasUnprocessedAdPages; }
        public void setHasUnprocessedAdPages(boolean hasUnprocessedAdPages) { mHasUnprocessedAdPages = hasUnprocessedAdPages; }

        public float getCurrentDownloadSpeed() {
            return mCurrentDownloadSpeed;
        }
        public void setCurrentDownloadSpeed(float currentDownloadSpeed) {
            mCurrentDownloadSpeed = currentDownloadSpeed;
        }

        /**
         * Builds a new LoadState field by field instead of calling super.clone, so no Cloneable is
         * needed. Each start method uses it to seed mInternalState from mExternalState after the
         * new stage is set, so both copies begin identical.
         */
        @Override
        public Object clone() {
            LoadState state = new LoadState();
            state.mState = mState;
            state.mMetadataVersion = mMetadataVersion;
            state.mArchiveVersion = mArchiveVersion;
            state.mIsDoneDownloading = mIsDoneDownloading;
            state.mIsDoneExtracting = mIsDoneExtracting;
            state.mIsDoneProcessing = mIsDoneProcessing;
            state.mProcessingProgress = mProcessingProgress;
            state.mHasDownloadBegun = mHasDownloadBegun;
            state.mBytesDownloadedBeforeResume = mBytesDownloadedBeforeResume;
            state.mTotalBytesDownloaded = mTotalBytesDownloaded;
            state.mExpectedTotalBytes = mExpectedTotalBytes;
            state.mArchiveDownloadSize = mArchiveDownloadSize;
            state.mMetadataDownloadSize = mMetadataDownloadSize;
            state.mAreMandatoryPagesProcessed = mAreMandatoryPagesProcessed;
            state.mHasUnprocessedAdPages = mHasUnprocessedAdPages;
            state.mCurrentDownloadSpeed = mCurrentDownloadSpeed;
            return state;
        }

        @Override
        public String toString() {
            return "LoadState{" + "mState=" + mState +
                    ", mMetadataVersion=" + mMetadataVersion +
                    ", mArchiveVersion=" + mArchiveVersion +
                    ", mIsDoneDownloading=" + mIsDoneDownloading +
                    ", mIsDoneExtracting=" + mIsDoneExtracting +
                    ", mIsDoneProcessing=" + mIsDoneProcessing +
                    ", mProcessingProgress=" + mProcessingProgress +
                    ", mHasDownloadBegun=" + mHasDownloadBegun +
                    ", mBytesDownloadedBeforeResume=" + mBytesDownloadedBeforeResume +
                    ", mTotalBytesDownloaded=" + mTotalBytesDownloaded +
                    ", mExpectedTotalBytes=" + mExpectedTotalBytes +
                    ", mArchiveDownloadSize=" + mArchiveDownloadSize +
                    ", mMetadataDownloadSize=" + mMetadataDownloadSize +
                    ", mAreMandatoryPagesProcessed=" + mAreMandatoryPagesProcessed +
                    ", mHasUnprocessedAdPages=" + mHasUnprocessedAdPages +
                    ", mCurrentDownloadSpeed=" + mCurrentDownloadSpeed +
                    '}';
        }
    }

    /**
     * Main-thread view of the load, returned by getLoadState. It is set to null by invalidate,
     * which is why readers check mInvalidated first.
     */
    public LoadState mExternalState;
    public String mIssueID;
    public Issue mIssue;
    public File mBasePath;
    public AdManager mAdManager;
    public Factory mFactory;
    public Executor mFileSystemExecutor;
    /**
     * Volatile because executor tasks read it as well as the main thread. Every queued task
     * re-checks it before touching state.
     */
    public volatile boolean mInvalidated;
    public LoadDelegate mLoadDelegate;
    /**
     * Created by the start methods, or lazily by startPreparingForPresentation, on the calling
     * thread's looper. All results from executor tasks are posted back through it.
     */
    public Handler mCallbackHandler;
    /**
     * The active context. It is cleared on success, failure, cancel and invalidate, and every
     * listener event is dropped unless it comes from exactly this instance.
     */
    public IssueLoadContext mLoadContext;
    public URL mArchiveURL;
    public URL mMetadataURL;
    public String mVariantName;
    public boolean mDataNeedsProcessing;
    public boolean mIsPreparedForPresentation;
    public IssueViewModel mIssueViewModel;
    public LoadState mInternalState;
    /**
     * Non-null while a preparation round is running. The set is detached when listeners are
     * notified and discarded without notification by cancel.
     */
    public Set<PreparationListener> mPendingPreparationListeners;
    /**
     * -1 means no custom factor. Values stored through the setter are always within 1 to 10.
     */
    public float mCustomMaximumZoomFactor;
    public CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    public boolean mDisablePreplacedAds;
    public boolean mEnableCrosswords;

    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);
        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error);
    }

    /**
     * Rejects a null id, base path, factory or executor; the ad manager and bitmap listener are
     * not checked. A new object starts INITIALIZED with speed -1, and stored progress is restored
     * afterwards with loadMetadata.
     */
    public LibraryIssue(String issueID, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener, boolean disablePreplacedAds, boolean enableCrosswords) {
        if (issueID == null) {
            throw new IllegalArgumentException("issueID must not be null");
        }
        if (basePath == null) {
            throw new IllegalArgumentException("basePath must not be null");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        if (fileSystemExecutor == null) {
            throw new IllegalArgumentException("fileSystemExecutor must not be null");
        }

        mIssueID = issueID;
        mAdManager = adManager;
        mFactory = factory;
        mBasePath = basePath;
        mFileSystemExecutor = fileSystemExecutor;
        mExternalState = new LoadState();
        mExternalState.setState(LoadState.State.INITIALIZED);
        mExternalState.setCurrentDownloadSpeed(-1);
        mCustomMaximumZoomFactor = -1f;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mDisablePreplacedAds = disablePreplacedAds;
        mEnableCrosswords = enableCrosswords;
    }

    /**
     * Removes the downloaded archive directory only when both the download and extraction flags
     * are set in the given state. It is called after each of those flags is saved, and from
     * loadMetadata.
     */
    final void checkForDeletingDownloadedArchiveFromState(LoadState state) {
        if (state.isDoneDownloading() && state.isDoneExtracting()) {
            Log.info("Deleting download path '" + getDownloadPath() + "'.");
            Helpers.deleteDirectory(getDownloadPath());
        }
    }

    /**
     * Runs on the handler once startPreparingIssue has an Issue or an error. If a fully processed
     * issue names an ad that the ad manager has not loaded into the ads directory, the state drops
     * to INITIALIZED and processing reruns. The still-pending listeners are then finished through
     * issueLoadContextIssueReadyToBeOpened. Otherwise preparation ends now, and hasIssue is true
     * only when the Issue was already in memory.
     */
    private void continuePreparation(final Issue issue, final Issue existingIssue, final Exception error) {
        if (isAnyAdMissing(issue) && mExternalState.getState() == LoadState.State.PROCESSED) {
            mExternalState.setState(LoadState.State.INITIALIZED);
            continueProcessing();
        } else {
            onPreparationEnded(issue, error, existingIssue != null);
        }
    }

    /**
     * Builds a context for the current URLs, versions and sizes, and returns false when the
     * factory gives none. File names follow the metadata version: version 3 gives metadata-3.xml
     * and partial_issue-3.json, matching issue-3.json from getIssueJSONFile. The contents
     * directory follows the archive version. The listener is attached before the caller starts the
     * context.
     */
    private boolean createLoadContext() {
        if (mIssueID == null) {
            throw new IllegalStateException("IssueID must be set");
        }

        if (mBasePath == null) {
            throw new IllegalStateException("BasePath must be set");
        }

        // getLoadState returns mExternalState here, because every caller has already checked
        // mInvalidated.
        mLoadContext = mFactory.createIssueLoadContext(mIssueID, mArchiveURL, mExternalState.getArchiveDownloadSize(),
                getLoadState().getArchiveVersion(), mDataNeedsProcessing, mMetadataURL, mExternalState.getMetadataDownloadSize(),
                getLoadState().getMetadataVersion(), mDataNeedsProcessing, new File(mBasePath, "metadata-" + mExternalState.getMetadataVersion() + ".xml"),
                new File(mBasePath, "partial_issue-" + mExternalState.getMetadataVersion() + ".json"), getDownloadPath(), getExtractionDirectory(), getAdsContainerPath(), mCommonBitmapManagerInfoLoadListener);

        if (mLoadContext == null) {
            return false;
        }

        // Each event updates mInternalState on the file system executor, then mExternalState on the callback handler.
        mLoadContext.setListener(new IssueLoadContext.Listener() {

            // Created by the first response event or the first positive progress report, and
            // dropped on success or cleanup. It turns successive byte totals into a current speed.
            private SpeedTracker mSpeedTracker;

            @Override
            public DataProcessor issueLoadContextDataProcessor(IssueLoadContext context, boolean unencrypted) {
                // Answered on the context's calling thread with no executor hop. A stale context
                // or an invalidated issue gets null instead of asking the delegate.
                if (mLoadContext != context || mInvalidated) {
                    return null;
                }
                return mLoadDelegate != null ? mLoadDelegate.dataProcessorForLibraryIssue(LibraryIssue.this, unencrypted) : null;
            }

            @Override
            public void issueLoadContextStartedDownload(final IssueLoadContext context) {
                issueLoadContextStartedOrResumedDownload(context, false);
            }

            @Override
            public void issueLoadContextResumedDownload(final IssueLoadContext context) {
                issueLoadContextStartedOrResumedDownload(context, true);
            }

            private void issueLoadContextStartedOrResumedDownload(final IssueLoadContext context, final boolean resumed) {
                // The context check is repeated at each hop because cancel, failure or a new load
                // can replace mLoadContext while a task waits in a queue.
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        // Not persisted. hasDownloadBegun is not among the keys
                        // stateJSONRepresentation writes, and no saveState follows.
                        mInternalState.setHasDownloadBegun(true);
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setHasDownloadBegun(true);
                                if (resumed) {
                                    postResumedDownload();
                                } else {
                                    postStartedDownload();
                                }
                            }
                        });
                    }

                });
            }

            @Override
            public void issueLoadContextFinishedExtracting(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        // The state is saved before the archive is deleted. If the process dies
                        // between the two steps, state.json already marks extraction done, and
                        // loadMetadata removes the leftover archive on the next start.
                        mInternalState.setDoneExtracting(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setDoneExtracting(true);
                                // Example: downloaded and extracted but not yet processed gives
                                // PROCESSING.
                                updateStateAfterEvent(mExternalState);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextDownloadComplete(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }

                        // Same save-then-delete order as for extraction. The archive is removed
                        // here only if extraction had already finished.
                        mInternalState.setDoneDownloading(true);
                        saveState();
                        checkForDeletingDownloadedArchiveFromState(mInternalState);

                        // Failing to create the marker file is only logged; the load carries on
                        // and the completion is still reported.
                        File readyForPresentationFile = new File(mBasePath, IS_READY_FOR_PREPARATION_FILE_NAME);
                        try {
                            if (!readyForPresentationFile.exists()) {
                                if (!readyForPresentationFile.createNewFile()) {
                                    Log.error("Unable to create " + IS_READY_FOR_PREPARATION_FILE_NAME + " file");
                                }
                            }
                        } catch (IOException e) {
                            Log.error("Error creating " + IS_READY_FOR_PREPARATION_FILE_NAME + " file:" + e);
                        }

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }

                                mExternalState.setDoneDownloading(true);
                                // Example: download done while extraction and processing are still
                                // pending gives PROCESSING.
                                updateStateAfterEvent(mExternalState);

                                postDownloadCompleted();
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextProgressedDownload(final IssueLoadContext context, final long totalBytesDownloaded, final long expectedTotalBytes) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }

                        // Only a positive expected size that differs from the stored one is
                        // written. Repeated reports with the same total therefore don't rewrite
                        // state.json each time.
                        if (expectedTotalBytes > 0 && expectedTotalBytes != mInternalState.getExpectedTotalBytes()) {
                            mInternalState.setExpectedTotalBytes(expectedTotalBytes);
                            saveState();
                        }

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }

                                // A zero byte count does not create the tracker, so the speed
                                // stays -1 until data arrives, unless a response event already
                                // created the tracker.
                                if (totalBytesDownloaded > 0) {
                                    if (mSpeedTracker == null) {
                                        mSpeedTracker = new SpeedTracker();
                                    }
                                    mSpeedTracker.addCurrentByteCount(totalBytesDownloaded);
                                }

                                float bytesPerSecond = -1;
                                if (mSpeedTracker != null) {
                                    bytesPerSecond = (float)mSpeedTracker.getCurrentSpeed();
                                }
                                mExternalState.setCurrentDownloadSpeed(bytesPerSecond);

                                // The downloaded total is always overwritten, but the expected
                                // total only when positive. An unknown total of 0 or -1 keeps the
                                // earlier estimate.
                                mExternalState.setTotalBytesDownloaded(totalBytesDownloaded);
                                if (expectedTotalBytes > 0) {
                                    mExternalState.setExpectedTotalBytes(expectedTotalBytes);
                                }
                                postDownloadProgressed(totalBytesDownloaded, expectedTotalBytes);
                            }
                        });
                    }
                });
            }

            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void issueLoadContextFinishedProcessing(final IssueLoadContext context, final Issue issue, final byte[] issueJSON, final boolean hasUnprocessedAdPages) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }

                        // AtomicFile writes to a separate file and replaces the issue JSON only in
                        // finishWrite. Readers such as loadMetadata and startPreparingIssue see
                        // either the previous file or the complete new one.
                        AtomicFile file = new AtomicFile(getIssueJSONFile());
                        FileOutputStream out = null;
                        try {
                            out = file.startWrite();
                            out.write(issueJSON);
                            file.finishWrite(out);
                            // The flags are set only after the JSON was written. This keeps
                            // state.json from marking processing done without an issue JSON, a
                            // combination loadMetadata reports as an error.
                            mInternalState.setMandatoryPagesProcessed(true);
                            mInternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                            mInternalState.setDoneProcessing(true);
                            saveState();

                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoadContext != context || mInvalidated) {
                                        return;
                                    }
                                    mExternalState.setMandatoryPagesProcessed(true);
                                    mExternalState.setHasUnprocessedAdPages(hasUnprocessedAdPages);
                                    mExternalState.setDoneProcessing(true);
                                    // An Issue delivered earlier by
                                    // issueLoadContextIssueReadyToBeOpened must be the same
                                    // instance delivered with processing. A different one throws
                                    // on the handler thread.
                                    if (mIssue != null && mIssue != issue) {
                                        throw new IllegalStateException("Issue instances don't match");
                                    }
                                    updateStateAfterEvent(mExternalState);
                                    postProcessingCompleted();
                                }
                            });
                        } catch (IOException e) {
                            // On a write error the partial file is discarded and the load is
                            // reported as failed on the handler thread.
                            Log.error("Failed saving issue.json to disk", e);
                            IOUtils.failSilently(file, out);
                            file.failWrite(out);
                            final Exception error = new Exception(e);
                            mCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Goes through the listener's own failure path, so the context
                                    // check, cleanupDownload, waiting preparation listeners and
                                    // the delegate are handled the same way as for any other
                                    // failure.
                                    issueLoadContextLoadFailed(context, error);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void issueLoadContextIssueReadyToBeOpened(final IssueLoadContext context, final Issue issue) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setMandatoryPagesProcessed(true);
                                // Setting mIssue before onPreparationEnded means that method finds
                                // an Issue already held and uses it for the view model.
                                mIssue = issue;
                                if (mIssue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                                    mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                                }
                                if (mPendingPreparationListeners != null) {
                                    onPreparationEnded(mIssue, null, true);
                                } else {
                                    postIssueReadyForPreparation();
                                }
                            }
                        });
                    }
                });
            }

            @SuppressWarnings("ResultOfMethodCallIgnored")
            @Override
            public void issueLoadContextLoadSucceeded(final IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }

                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }

                        mInternalState.setMandatoryPagesProcessed(true);
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }

                                mExternalState.setMandatoryPagesProcessed(true);
                                mExternalState.setState(LoadState.State.PROCESSED);
                                mSpeedTracker = null;

                                cleanupDownload();

                                postLoadSucceeded();
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextLoadFailed(final IssueLoadContext context, final Exception error) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                cleanupDownload();
                mExternalState.setState(LoadState.State.INITIALIZED);
                onPreparationEnded(null, error, false);
                postLoadFailed(error);
            }

            // Main-thread reset after a load ends, whether it succeeded or failed. Transfer
            // counters return to their no-download values, with -1 meaning an unknown expected
            // size. The done flags and versions are kept, so the continuable checks still see how
            // far the issue got.
            void cleanupDownload() {
                Assertions.assertMainThread();

                mLoadContext = null;
                mExternalState.setHasDownloadBegun(false);
                mExternalState.setBytesDownloadedBeforeResume(0);
                mExternalState.setTotalBytesDownloaded(0);
                mExternalState.setExpectedTotalBytes(-1);
                mExternalState.setProcessingProgress(0f);

                // mInternalState is cleared on the executor, after tasks already running or queued
                // for this load; later tasks are stopped by the mLoadContext check done first.
                final LoadState internalState = mInternalState;
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Compared by identity so that a newer load's internal copy, installed by
                        // a start method before this task runs, is not cleared.
                        if (mInternalState == internalState) {
                            mInternalState = null;
                        }
                    }
                });
                mSpeedTracker = null;
            }

            @Override
            public void issueLoadContextLoadCancelled(IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                postLoadCancelled();
            }

            @Override
            public void issueLoadContextProgressedProcessing(final IssueLoadContext context, final float progress) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }
                        mInternalState.setProcessingProgress(progress);
                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                mExternalState.setProcessingProgress(progress);
                            }
                        });
                    }
                });
            }

            @Override
            public void issueLoadContextReceivedResponse(IssueLoadContext context, boolean resumed, long previousTotalBytes) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                if (mSpeedTracker == null) {
                    mSpeedTracker = new SpeedTracker();
                }
                mExternalState.setBytesDownloadedBeforeResume(previousTotalBytes);
                postDownloadReceivedResponse(resumed, previousTotalBytes);
            }

            @Override
            public void issueLoadContextMetadataDownloaded(IssueLoadContext context) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
            }

            @Override
            public void issueLoadContextReceivedRequiredArchiveDownloadSize(final IssueLoadContext context, final long requiredArchiveDownloadSize) {
                if (mLoadContext != context || mInvalidated) {
                    return;
                }
                mFileSystemExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mLoadContext != context || mInvalidated) {
                            return;
                        }

                        // An archive size already known from state.json or an earlier report is
                        // kept; only a non-positive one is filled in, and a non-positive expected
                        // total then defaults to it. Example: startDownload leaves the size at -1
                        // and a fresh expected total at 0, so a reported 50000000 sets both to
                        // 50000000.
                        if (mInternalState.getArchiveDownloadSize() <= 0) {
                            mInternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                        }
                        if (mInternalState.getExpectedTotalBytes() <= 0) {
                            mInternalState.setExpectedTotalBytes(mInternalState.getArchiveDownloadSize());
                        }
                        saveState();

                        mCallbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadContext != context || mInvalidated) {
                                    return;
                                }
                                // The external copy is updated by the same rules, so its values
                                // match those just saved from the internal copy.
                                if (mExternalState.getArchiveDownloadSize() <= 0) {
                                    mExternalState.setArchiveDownloadSize(requiredArchiveDownloadSize);
                                }
                                if (mExternalState.getExpectedTotalBytes() <= 0) {
                                    mExternalState.setExpectedTotalBytes(mExternalState.getArchiveDownloadSize());
                                }
                                postDownloadReceivedRequiredArchieDownloadSize(requiredArchiveDownloadSize);
                            }
                        });
                    }
                });
            }
        });

        return true;
    }

    private File getAdsContainerPath() {
        return new File(mBasePath, "ads");
    }

    /**
     * Directory the archive downloads into. It is removed once both downloading and extraction are
     * done.
     */
    private File getDownloadPath() {
        return new File(mBasePath, "download");
    }

    /**
     * Returns null when the archive version is not positive, for example before loadMetadata or
     * startDownload has set one. isReadyToBePreparedForPresentation treats that as not ready.
     * Version 2 gives contents-2.
     */
    private File getExtractionDirectory() {
        if (mBasePath != null && mExternalState.getArchiveVersion() > 0) {
            return new File(mBasePath, "contents-" + mExternalState.getArchiveVersion());
        } else {
            return null;
        }
    }

    /**
     * Named after the external metadata version: version 7 gives issue-7.json in the base
     * directory.
     */
    final File getIssueJSONFile() {
        return new File(mBasePath, "issue-" + mExternalState.getMetadataVersion() + ".json");
    }

    private File getStateFile() {
        return new File(mBasePath, "state.json");
    }

    /**
     * Returns true at the first ad id the ad manager reports as not loaded in the ads directory. A
     * null issue, or an issue without ad ids, counts as nothing missing.
     */
    private boolean isAnyAdMissing(Issue issue) {
        if (issue != null) {
            ArrayList<String> adIdentifiers = issue.getAdIdentifiers();
            File adsContainerPath = getAdsContainerPath();
            for (String adId : adIdentifiers) {
                if (!mAdManager.hasLoadedAd(adId, adsContainerPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private void loadState(JSONObject stateJSON) throws JSONException, MalformedURLException {
        if (stateJSON.getInt("issueFileFormatVersion") != Issue.CURRENT_FILE_FORMAT_VERSION) {
            throw new IllegalArgumentException("Wrong issue file format version");
        }
        mIssueID = stateJSON.getString("issueID");
        mArchiveURL = new URL(stateJSON.getString("archiveURL"));
        mMetadataURL = new URL(stateJSON.getString("metadataURL"));
        mVariantName = stateJSON.getString("variantName");
        mDataNeedsProcessing = stateJSON.getBoolean("dataNeedsProcessing");
        mExternalState.setMetadataVersion(stateJSON.getInt("metadataVersion"));
        mExternalState.setArchiveVersion(stateJSON.getInt("archiveVersion"));
        mExternalState.setMetadataDownloadSize(stateJSON.getLong("metadataDownloadSize"));
        mExternalState.setArchiveDownloadSize(stateJSON.getLong("archiveDownloadSize"));
        mExternalState.setDoneDownloading(stateJSON.getBoolean("isDoneDownloading"));
        mExternalState.setDoneExtracting(stateJSON.getBoolean("isDoneExtracting"));
        mExternalState.setDoneProcessing(stateJSON.getBoolean("isDoneProcessing"));
        mExternalState.setExpectedTotalBytes(stateJSON.getInt("expectedTotalBytes"));
        mExternalState.setHasUnprocessedAdPages(stateJSON.getBoolean("hasUnprocessedAdPages"));

        if (mIssueID == null || mVariantName == null || mExternalState.getMetadataVersion() < Issue.METADATA_VERSION_MINIMUM || mExternalState.getArchiveVersion() < Issue.ARCHIVE_VERSION_MINIMUM) {
            Log.error("Invalid state JSON '" + stateJSON + "'.");
            throw new IllegalArgumentException("Invalid state JSON is missing/has invalid params");
        }
    }

    /**
     * Maps the done flags to a stage. All three set gives PROCESSED. Downloaded but not processed
     * gives PROCESSING, whatever the extraction flag. Any case without the download flag gives
     * DOWNLOADING. Example: download done, extraction done, processing pending gives PROCESSING.
     */
    public static void updateStateAfterEvent(LoadState state) {
        if (state.isDoneDownloading() && state.isDoneExtracting() && state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSED);
        } else if (state.isDoneDownloading() && !state.isDoneProcessing()) {
            state.setState(LoadState.State.PROCESSING);
        } else if (state.isDoneDownloading() && state.isDoneExtracting()) {
            state.setState(LoadState.State.INITIALIZED);
        } else {
            state.setState(LoadState.State.DOWNLOADING);
        }
    }

    /**
     * Shared guard for both download starts. The issue must be live, at INITIALIZED and without a
     * context, and the URLs, variant and versions must be present and at least the minimums. The
     * first failed check throws.
     */
    private void validateValuesNeededForDownload(URL archiveURL, URL metadataURL, int desiredArchiveVersion, int desiredMetadataVersion, String variantName) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (archiveURL == null) {
            throw new IllegalArgumentException("archiveURL is null");
        }

        if (metadataURL == null) {
            throw new IllegalArgumentException("metadataURL is null");
        }

        if (desiredArchiveVersion < Issue.ARCHIVE_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Archive version must be more than minimum archive version");
        }

        if (desiredMetadataVersion < Issue.METADATA_VERSION_MINIMUM) {
            throw new IllegalArgumentException("Metadata version must be more than minimum metadata version");
        }

        if (variantName == null) {
            throw new IllegalArgumentException("Variant name is null");
        }
    }

    /**
     * Stops an active load. The context is cancelled and dropped, so its later callbacks fail the
     * context check. Waiting preparation listeners are discarded without being called. The stage
     * returns to INITIALIZED, while the done flags and byte counters in mExternalState are left
     * unchanged.
     */
    public void cancel() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mExternalState.getState() == LoadState.State.INITIALIZED || mExternalState.getState() == LoadState.State.PROCESSED) {
            // nothing is loading
            return;
        }

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mIsPreparedForPresentation = false;
        mPendingPreparationListeners = null;

        // The internal copy is cleared on the executor only if it is still this load's copy, for
        // the same reason as in cleanupDownload.
        final LoadState internalState = mInternalState;
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mInternalState == internalState) {
                    mInternalState = null;
                }
            }
        });

        mExternalState.setState(LoadState.State.INITIALIZED);
    }

    /**
     * Resumes using the URLs, versions and variant restored by loadMetadata or set by an earlier
     * startDownload. The internal copy is cloned after the stage becomes DOWNLOADING, so both
     * copies start identical.
     */
    public void continueDownload(String authorizationHeaderValue, String cookiesHeaderValue) {
        validateValuesNeededForDownload(mArchiveURL, mMetadataURL, mExternalState.getArchiveVersion(), mExternalState.getMetadataVersion(), mVariantName);

        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread. The main thread is expected, since cleanupDownload and onPreparationEnded assert
        // it.
        mCallbackHandler = new Handler();
        mExternalState.setState(LoadState.State.DOWNLOADING);
        mInternalState = (LoadState)mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueDownload(authorizationHeaderValue, cookiesHeaderValue);
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Reruns processing of data that has already been downloaded. Callers use it when
     * isProcessingContinuable holds, and continuePreparation uses it when ads are missing. Unlike
     * the download starts, a missing value here raises IllegalStateException rather than
     * IllegalArgumentException.
     */
    public void continueProcessing() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            throw new IllegalStateException("Invalidated");
        }

        if (mExternalState.getState() != LoadState.State.INITIALIZED) {
            throw new IllegalStateException("State != INITIALIZED");
        }

        if (mLoadContext != null) {
            throw new IllegalStateException("LoadContext isn't null");
        }

        if (mArchiveURL == null) {
            throw new IllegalStateException("archiveURL is null");
        }

        if (mMetadataURL == null) {
            throw new IllegalStateException("metadataURL is null");
        }

        if (mVariantName == null) {
            throw new IllegalStateException("Variant name is null");
        }

        if (!mExternalState.isDoneDownloading()) {
            throw new IllegalStateException("Download isn't done yet.");
        }

        mCallbackHandler = new Handler();
        mExternalState.setState(LoadState.State.PROCESSING);
        mInternalState = (LoadState)mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.continueProcessing();
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    public File getBasePath() {
        return mBasePath;
    }

    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    /**
     * Returns the live main-thread object rather than a copy, so callers see later updates, and
     * any change they make affects this issue.
     */
    public LoadState getLoadState() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        return mExternalState;
    }

    /**
     * Same as the three-argument form with no error message.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener) {
        return intentForReadingActivity(context, analyticsListener, null);
    }

    /**
     * Irreversible. Main-thread fields are cleared at once, and any running context is cancelled.
     * mIssueID and mInternalState are cleared in a task on the executor rather than here.
     */
    public void invalidate() {
        if (mInvalidated) {
            return;
        }

        mInvalidated = true;
        mBasePath = null;
        mAdManager = null;
        mFactory = null;
        mLoadDelegate = null;

        if (mLoadContext != null) {
            mLoadContext.cancel();
            mLoadContext = null;
        }

        mExternalState = null;

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mIssueID = null;
                mInternalState = null;
            }
        });
    }

    /**
     * True for an idle issue whose URLs and metadata version are known but whose download or
     * extraction is unfinished. Examples are a partial download restored by loadMetadata, or one
     * stopped by cancel or failure.
     */
    public boolean isDownloadContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean canContinue = !isLoading();
        canContinue = canContinue && (!mExternalState.isDoneDownloading() || !mExternalState.isDoneExtracting());
        canContinue = canContinue && mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;
        return canContinue;
    }

    /**
     * True only for a fresh issue: idle, with no URLs, metadata version 0, no done flags and no
     * download begun.
     */
    public boolean isDownloadStartable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean canStart = !isLoading();
        canStart = canStart && !mExternalState.isDoneDownloading() && !mExternalState.isDoneExtracting();
        canStart = canStart && (mExternalState.getMetadataVersion() == 0 && mArchiveURL == null && mMetadataURL == null);
        canStart = canStart && !mExternalState.hasDownloadBegun();
        return canStart;
    }

    /**
     * PROCESSED also counts as loading, so a finished issue is neither startable nor continuable
     * by the checks below.
     */
    public boolean isLoading() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mExternalState.getState() != LoadState.State.INITIALIZED && mExternalState.getState() != LoadState.State.INVALID;
    }

    /**
     * Preparation can end without an Issue and still set the flag. mIssue and mIssueViewModel are
     * what keep a failed preparation from counting as prepared.
     */
    public boolean isPreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        return mIsPreparedForPresentation && mIssue != null && mIssueViewModel != null;
    }

    /**
     * Example: a restored issue with download and extraction done and hasUnprocessedAdPages true
     * can rerun processing, even though isDoneProcessing is set.
     */
    public boolean isProcessingContinuable() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean canStart = !isLoading();
        canStart = canStart && mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting();
        canStart = canStart && (!mExternalState.isDoneProcessing() || mExternalState.hasUnprocessedAdPages());
        canStart = canStart && mExternalState.getMetadataVersion() > 0 && mArchiveURL != null && mMetadataURL != null;
        return canStart;
    }

    /**
     * Requires a contents directory (a positive archive version), and either a finished load or
     * one still processing whose mandatory pages are done.
     */
    public boolean isReadyToBePreparedForPresentation() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return false;
        }

        boolean isReady = getExtractionDirectory() != null;
        isReady = isReady && (mExternalState.getState() == LoadState.State.PROCESSING && mExternalState.areMandatoryPagesProcessed() || mExternalState.getState() == LoadState.State.PROCESSED);
        return isReady;
    }

    /**
     * Restores this issue from state.json and checks that the issue JSON parses; the parsed Issue
     * is not kept. Failures are returned as an Exception rather than thrown, and fields may
     * already be partly restored when that happens.
     */
    public Exception loadMetadata() {
        try {
            InputStream is = new FileInputStream(getStateFile());
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String jsonData = new String(buffer);
            loadState(new JSONObject(jsonData));
        } catch (Exception e) {
            Log.error("loadMetadata failed", e);
            return new Exception(e);
        }

        File issueJSON = getIssueJSONFile();
        boolean jsonExists = issueJSON.exists();
        // A finished issue without its issue JSON is an error. An unfinished one may not have
        // written it yet.
        if (!jsonExists && mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            return new Exception("Issue json missing");
        } else if (jsonExists) {
            try {
                Issue.loadIssue(issueJSON);
            } catch (Exception e) {
                Log.error("loadMetadata failed", e);
                return new Exception(e);
            }
        }

        // A finished issue becomes PROCESSED. Anything else becomes INITIALIZED, so the caller can
        // pick a continue method based on the continuable checks.
        if (mExternalState.isDoneDownloading() && mExternalState.isDoneExtracting() && mExternalState.isDoneProcessing()) {
            mExternalState.setState(LoadState.State.PROCESSED);
        } else {
            mExternalState.setState(LoadState.State.INITIALIZED);
        }

        // Processing marked done without the download flag is rejected. The stage has already been
        // set by this point.
        if (mExternalState.isDoneProcessing() && !mExternalState.isDoneDownloading()) {
            return new Exception("Invalid state");
        }

        // Removes an archive left over when the process stopped between saving the done flags and
        // deleting the download directory.
        checkForDeletingDownloadedArchiveFromState(mExternalState);
        return null;
    }

    /**
     * Main-thread end of a preparation round, and it does nothing unless listeners are waiting. An
     * Issue already held wins over the one passed in. Without an Issue, listeners are told of the
     * failure. Otherwise a view model is built, the issue's ad slot is processed when it names one
     * and preplaced ads are enabled, and listeners are then told of success.
     */
    final void onPreparationEnded(Issue issue, Exception error, boolean hasIssue) {
        Assertions.assertMainThread();
        if ((mPendingPreparationListeners != null)) {
            mIsPreparedForPresentation = true;
            if (mIssue == null) {
                if (hasIssue) {
                    Log.warn("Issue was cleared behind our back.");
                }
                mIssue = issue;
            } else if (mIssue != issue) {
                Log.warn("Issue changed behind our back.");
            }

            if (mIssue == null) {
                postLibraryIssuePrepared(error);
                return;
            }

            if (mIssue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
            }

            mIssueViewModel = new IssueViewModel(mIssue);

            if (mIssue.getAdSlotName() != null && !mDisablePreplacedAds) {
                // Listeners are notified from the slot processor's completion callback. Until then
                // mPendingPreparationListeners stays set, so further startPreparingForPresentation
                // calls only join the waiting set.
                SlotAdProcessor.processAdSlot(mAdManager, mIssueViewModel, new SlotAdProcessor.Listener() {
                    @Override
                    public void slotAdProcessingCompleted() {
                        postLibraryIssuePrepared(error);
                    }
                });
            } else {
                postLibraryIssuePrepared(error);
            }
        }
    }

    /**
     * Each post* method forwards one event to the delegate. It does nothing after invalidate or
     * when no delegate is set.
     */
    final void postDownloadCompleted() {
        if (mInvalidated) {
            return;
        }

        Log.info("Download complete.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadCompleted(this);
        }
    }

    final void postDownloadProgressed(long totalBytesDownloaded, long expectedTotalBytes) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueDownloadProgressed(this, totalBytesDownloaded, expectedTotalBytes);
        }
    }

    final void postDownloadReceivedRequiredArchieDownloadSize(long requiredArchiveDownloadSize) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(this, requiredArchiveDownloadSize);
        }
    }

    final void postDownloadReceivedResponse(boolean resumed, long previousTotalBytes) {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReceivedResponse(this, resumed, previousTotalBytes);
        }
    }

    /**
     * When isReadyToBePreparedForPresentation is false, this logs an error but still notifies the
     * delegate.
     */
    final void postIssueReadyForPreparation() {
        if (mInvalidated) {
            return;
        }

        if (!isReadyToBePreparedForPresentation()) {
            Log.error("Posting libraryIssueReadyForPresentationPreparation when not actually ready.");
        }

        Log.info("Issue ready for presentation.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
        }
    }

    /**
     * The listener set is detached before any listener is called. A listener that calls
     * startPreparingForPresentation therefore starts a new round instead of joining the one being
     * reported. Success or failure depends only on whether mIssue is set.
     */
    private void postLibraryIssuePrepared(Exception error) {
        Set<PreparationListener> listeners = mPendingPreparationListeners;
        mPendingPreparationListeners = null;
        if (listeners != null) {
            for (PreparationListener listener : listeners) {
                if (mIssue != null) {
                    listener.onLibraryIssuePrepared(this);
                } else {
                    listener.onLibraryIssuePreparationFailed(this, error);
                }
            }
        }
    }
    
    final void postLoadCancelled() {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadCancelled(this);
        }
    }

    /**
     * Logs the error before telling the delegate. It does not change the stage or the context.
     */
    final void postLoadFailed(Exception error) {
        if (mInvalidated) {
            return;
        }

        Log.error("Issue load failed with error '" + error + "'.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, error);
        }
    }

    final void postLoadSucceeded() {
        if (mInvalidated) {
            return;
        }

        Log.info("Issue load succeeded.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadSucceeded(this);
        }
    }

    final void postProcessingCompleted() {
        if (mInvalidated) {
            return;
        }

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueFinishedProcessing(this);
        }
    }

    final void postResumedDownload() {
        if (mInvalidated) {
            return;
        }

        Log.info("Issue download resumed.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueResumedDownload(this);
        }
    }

    final void postStartedDownload() {
        if (mInvalidated) {
            return;
        }

        Log.info("Issue download began.");

        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
    }

    /**
     * Replaces state.json whole through AtomicFile. Every exception, including one from building
     * the JSON, is only logged, so the in-memory state moves on even when the file falls behind.
     * It is called only from executor tasks, because it reads mInternalState.
     */
    final void saveState() {
        try {
            String stateJSONString = stateJSONRepresentation().toString();
            AtomicFile file = new AtomicFile(getStateFile());
            FileOutputStream out;
            out = file.startWrite();
            out.write(stateJSONString.getBytes());
            file.finishWrite(out);
        } catch (Exception e) {
            Log.error("Saving state failed", e);
        }
    }

    /**
     * The form loadState reads back, from the state kept on the file system executor.
     */
    final JSONObject stateJSONRepresentation() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("issueFileFormatVersion", Issue.CURRENT_FILE_FORMAT_VERSION);
        json.put("issueID", mIssueID);
        json.put("archiveURL", mArchiveURL.toString());
        json.put("metadataURL", mMetadataURL.toString());
        json.put("variantName", mVariantName);
        json.put("dataNeedsProcessing", mDataNeedsProcessing);
        // The stage, processing progress, byte counters, hasDownloadBegun and
        // areMandatoryPagesProcessed are not saved. After loadMetadata they therefore keep their
        // default values.
        json.put("metadataVersion", mInternalState.getMetadataVersion());
        json.put("archiveVersion", mInternalState.getArchiveVersion());
        json.put("metadataDownloadSize", mInternalState.getMetadataDownloadSize());
        json.put("archiveDownloadSize", mInternalState.getArchiveDownloadSize());
        json.put("isDoneDownloading", mInternalState.isDoneDownloading());
        json.put("isDoneExtracting", mInternalState.isDoneExtracting());
        json.put("isDoneProcessing", mInternalState.isDoneProcessing());
        json.put("expectedTotalBytes", mInternalState.getExpectedTotalBytes());
        json.put("hasUnprocessedAdPages", mInternalState.hasUnprocessedAdPages());
        return json;
    }

    /**
     * Applies the factor only when one was set, since the field is -1 otherwise. It is called
     * before preparation and again when building the reading intent.
     */
    private void setCustomMaximumZoomFactorForIssue() {
        if (mIssue == null) {
            return;
        }
        if (mCustomMaximumZoomFactor > 0) {
            mIssue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        }
    }

    /**
     * Clamps to the range 1 to 10: 0.5 becomes 1, 12 becomes 10, and 3 stays 3. The value is only
     * stored here and reaches the Issue through setCustomMaximumZoomFactorForIssue.
     */
    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        if (customMaximumZoomFactor < 1) {
            customMaximumZoomFactor = 1;
        }
        if (customMaximumZoomFactor > 10) {
            customMaximumZoomFactor = 10;
        }
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    /**
     * Starts a fresh download. It stores the URLs, variant and processing flag, sets the requested
     * versions, and marks both sizes -1 as unknown so the required-size event can fill them. It
     * then clones the internal copy and starts the context. Nothing is written to state.json until
     * the first executor event that calls saveState.
     */
    public void startDownload(URL archiveURL, URL metadataURL, int desiredArchiveVersion, int desiredMetadataVersion, String variantName, String authorizationHeaderValue, String cookiesHeaderValue, boolean dataNeedsProcessing) {
        validateValuesNeededForDownload(archiveURL, metadataURL, desiredArchiveVersion, desiredMetadataVersion, variantName);

        mCallbackHandler = new Handler();
        mArchiveURL = archiveURL;
        mMetadataURL = metadataURL;
        mVariantName = variantName;
        mDataNeedsProcessing = dataNeedsProcessing;

        mExternalState.setState(LoadState.State.DOWNLOADING);
        mExternalState.setArchiveVersion(desiredArchiveVersion);
        mExternalState.setMetadataVersion(desiredMetadataVersion);
        mExternalState.setArchiveDownloadSize(-1);
        mExternalState.setMetadataDownloadSize(-1);

        mInternalState = (LoadState)mExternalState.clone();

        if (createLoadContext()) {
            mLoadContext.startDownload(authorizationHeaderValue, cookiesHeaderValue);
        } else {
            postLoadFailed(new Exception("could not create issue load context"));
        }
    }

    /**
     * Loads the Issue from the issue JSON on the executor unless one is already in memory,
     * attaching the contents and ads directories. The result or error then goes to
     * continuePreparation on the handler. Only an Issue already held gets the zoom factor here; a
     * newly loaded one gets it when the reading intent is built.
     */
    private void startPreparingIssue() {
        final Issue existingIssue = mIssue;
        setCustomMaximumZoomFactorForIssue();

        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Issue issue = existingIssue;
                Exception error = null;
                if (issue == null) {
                    try {
                        issue = Issue.loadIssue(getIssueJSONFile());
                        issue.setIssueBasePath(getExtractionDirectory());
                        issue.setAdsContainerPath(getAdsContainerPath());
                        // Unlike the other calls of this listener, this one runs on the executor
                        // thread rather than on the handler thread.
                        if (issue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                            mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(issue);
                        }
                    } catch (Exception e) {
                        error = new Exception(e);
                        Log.error("Reading existing issue failed", e);
                    }
                }

                final Issue finalIssue = issue;
                final Exception finalError = error;
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        continuePreparation(finalIssue, existingIssue, finalError);
                    }
                });
            }
        });
    }

    /**
     * Listeners collect in a set, so adding the same one twice keeps a single entry. Only the
     * first call of a round starts work; later calls just join it. An issue that is already
     * prepared is reported again through a posted onPreparationEnded, so listeners are never
     * called from within this method.
     */
    public void startPreparingForPresentation(final PreparationListener listener) {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (listener == null) {
            throw new IllegalArgumentException("PreparationListener must not be null");
        }
        
        // Example: a restored issue left at INITIALIZED, or one with archive version 0, is not
        // ready and makes this throw.
        if (!isReadyToBePreparedForPresentation()) {
            throw new IllegalStateException("While issue is being loaded, this method must be called after " + "libraryIssueReadyForPresentationPreparation" + "() has been called");
        }

        // Created lazily for an issue restored by loadMetadata, which has never started a load and
        // so has no handler yet.
        if (mCallbackHandler == null) {
            mCallbackHandler = new Handler();
        }

        boolean isListenerListAlreadyExisted = mPendingPreparationListeners != null;
        if (mPendingPreparationListeners == null) {
            mPendingPreparationListeners = new HashSet<PreparationListener>();
        }
        mPendingPreparationListeners.add(listener);

        if (isListenerListAlreadyExisted) {
            return;
        }

        if (isPreparedForPresentation()) {
            final Issue issue = mIssue;
            if (issue == null) {
                throw new IllegalStateException("Is prepared, but still doesn't have issue");
            }

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPreparationEnded(issue, null, true);
                }
            });
        } else {
            startPreparingIssue();
        }
    }

    @Override
    public String toString() {
        return "LibraryIssue{" +
                "mIssueID='" + mIssueID + '\'' +
                ", mBasePath=" + mBasePath +
                ", mAdManager=" + mAdManager +
                ", mFactory=" + mFactory +
                ", mFileSystemExecutor=" + mFileSystemExecutor +
                ", mInvalidated=" + mInvalidated +
                ", mLoadDelegate=" + mLoadDelegate +
                ", mExternalState=" + mExternalState +
                ", mInternalState=" + mInternalState +
                ", mIssue=" + mIssue +
                ", mCallbackHandler=" + mCallbackHandler +
                ", mLoadContext=" + mLoadContext +
                ", mArchiveURL=" + mArchiveURL +
                ", mMetadataURL=" + mMetadataURL +
                ", mVariantName='" + mVariantName + '\'' +
                ", mDataNeedsProcessing=" + mDataNeedsProcessing +
                ", mIsPreparedForPresentation=" + mIsPreparedForPresentation +
                ", mPendingPreparationListeners=" + mPendingPreparationListeners +
                '}';
    }

    /**
     * Removes only the ads directory, through the ad manager. Other files under the base directory
     * are not touched here.
     */
    public void willBeDeleted() {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return;
        }

        if (mAdManager != null) {
            mAdManager.deleteContainer(getAdsContainerPath());
        }
    }

    /**
     * Registers a presentation info with the Maggio singleton and puts only the returned
     * identifier into the intent, not the view model itself. It throws when the issue is not
     * prepared but returns null after invalidate.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener, String errorMessage)
    {
        if (mInvalidated) {
            Log.error("Invalidated '" + this + "'.");
            return null;
        }

        if (!isPreparedForPresentation()) {
            throw new IllegalStateException("LibraryIssue isn't prepared for presentation");
        }

        if (mIssueViewModel == null) {
            Log.error("No IssueViewModel!");
            return null;
        }

        // Applies the zoom factor right before presentation. This covers an Issue that was loaded
        // after the factor was set.
        setCustomMaximumZoomFactorForIssue();

        Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo(mIssueViewModel);
        if (analyticsListener != null) {
            presentationInfo.addAnalyticsListener(analyticsListener);
        }

        Maggio maggio = Maggio.getInstance();
        String identifier = maggio.insertNewPresentationInfo(presentationInfo);
        Intent intent = new Intent(context, IssueReadingActivity.class);
        intent.putExtra("MaggioReaderIssuePresentationIdentifier", identifier);
        intent.putExtra("errorMessage", errorMessage);
        intent.putExtra("enable_crosswords", mEnableCrosswords);

        return intent;
    }
}
