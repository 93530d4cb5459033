/*
 * Loads one issue by downloading its metadata and its archive side by side, extracting the archive
 * while its bytes are still arriving, and feeding each extracted file to an IssueProcessor, which
 * also fetches ads and builds the final Issue. Callbacks from the helper objects set completion
 * flags, and the check methods turn particular combinations of those flags into Listener events.
 * Background work returns to the main thread through mMainThreadHandler before it touches the
 * flags. mState moves from INITIALIZED to DOWNLOADING, then PROCESSING, then PROCESSED, and
 * clearState puts it back to INITIALIZED. Every public start method asserts INITIALIZED, and the
 * listener must be set first because callbacks call it without a null check.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One instance serves one issue ID. After clearState returns it to INITIALIZED, the same instance
 * can be started again.
 */
public class IssueLoadContext {

    /**
     * Set on the main thread once the metadata has been stored to disk. Unlike mProcessedIssue,
     * clearState does not reset it.
     */
    public Issue mMetadataIssue;
    /**
     * Filled first by onIssueReadyToBeOpened and then by onIssueProcessorSuccess, and cleared by
     * clearState. It must be non-null before the ready-to-open event can fire.
     */
    public Issue mProcessedIssue;

    /**
     * Sum of the positive archive and ad byte counts, recomputed by updateDownloadBytes before
     * each progress report.
     */
    public long mTotalBytesDownloaded;

    /**
     * Completion flags that the check methods test. The start methods reset them in different
     * ways, and clearState does not reset them.
     */
    public boolean mMetadataDownloaded;
    public boolean mArchiveDownloaded;
    public boolean mAdsDownloaded;
    /**
     * Makes sure the ready-to-open event is posted at most once per run until a start method
     * clears it.
     */
    public boolean mHasNotifiedOfIssueReadyToBeOpened;
    public boolean mPackageExtracted;
    public boolean mIssueProcessed;

    /**
     * Absolute byte count received for the archive, not an increment.
     */
    public long mArchiveBytesDownloaded;
    /**
     * Snapped to mAdBytesExpected when the ad download finishes, so the summed progress reaches
     * the full expected total.
     */
    public long mAdBytesDownloaded;
    public long mAdBytesExpected;

    /**
     * Holds -1 when neither the archive size nor the ad size is known yet.
     */
    public long mTotalBytesExpected;

    public RuleEngine mRuleEngine;
    public AdManager mAdManager;
    public String mIssueID;
    public URL mArchiveURL;
    /**
     * -1 means unknown. It can be replaced by the server's content length or by the first positive
     * expected length seen while bytes arrive.
     */
    public long mArchiveDownloadSize;
    public int mArchiveVersion;
    /**
     * When true, a DataProcessor obtained from the listener is handed to the extractor together
     * with the archive bytes.
     */
    public boolean mArchiveDataNeedsProcessing;
    public URL mMetadataURL;
    public long mMetadataDownloadSize;
    public int mMetadataVersion;
    /**
     * When true, the metadata download asks the listener for a DataProcessor with notifyProgress
     * set to true.
     */
    public boolean mMetadataNeedsProcessing;

    public File mDownloadDestinationDirectory;
    public File mExtractionDirectory;
    public File mAdsContainerDir;
    public File mMetadataXMLPath;
    public File mPartialIssueJSONPath;

    public IUrlDownloadQueue mUrlDownloadQueue;
    public Executor mFileSystemExecutor;
    public Executor mInternalExecutor;
    public Executor mBackgroundExecutor;
    public Handler mMainThreadHandler;

    public CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    /**
     * Byte offset the server reports for a resumed download. It is used as the progress baseline
     * when a run finishes without real progress having been reported.
     */
    public long mBytesDownloadedBeforeResume;

    public ArchiveExtractor mArchiveExtractor;
    public MetadataDownload mMetadataDownload;
    public IssueDownload mIssueDownload;
    public IssueProcessor mIssueProcessor;
    public DataProcessor mPackageDataProcessor;
    /**
     * Latest processing fraction, forwarded unchanged to the listener.
     */
    public float mProcessingProgress;

    /**
     * Target file for the archive download. It is assigned on each download run and read by
     * startExtraction as the extraction source.
     */
    public File mDownloadDestinationFile;

    public State mState;
    /**
     * Each asynchronous callback and posted runnable checks this flag, so results that arrive
     * after cancel or failure are dropped.
     */
    public boolean mCancelled;
    public Listener mListener;

    /**
     * Elapsed-realtime timestamp of the first server response. Progress stays indeterminate during
     * the first 1500 ms after it, and clearState does not reset it.
     */
    public long mFirstDownloadResponseTime;
    /**
     * Baseline subtracted from both the downloaded and expected totals, so the listener sees
     * progress for the bytes of this session only.
     */
    public long mByteCountAtStartOfTellingRealProgress;

    /**
     * Creates the ads and download directories when they are missing and throws
     * IllegalStateException if either cannot be made. Ends in state INITIALIZED with no listener
     * set.
     */
    public IssueLoadContext(final RuleEngine ruleEngine, final AdManager adManager, final String issueID, final URL archiveURL, final long archiveDownloadSize, final int archiveVersion, final boolean archiveDataNeedsProcessing, final URL metadataURL, final long metadataDownloadSize, final int metadataVersion, final boolean metadataNeedsProcessing, final File metadataXMLPath, final File partialIssueJSONPath, final File downloadDestinationDirectory, final File extractionDirectory, final File adsContainerDirectory, final IUrlDownloadQueue urlDownloadQueue, final Executor fileSystemExecutor, final CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        super();

        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mIssueID = issueID;

        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;

        mMetadataURL = metadataURL;
        mMetadataDownloadSize = metadataDownloadSize;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;

        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDirectory;

        mUrlDownloadQueue = urlDownloadQueue;
        mFileSystemExecutor = fileSystemExecutor;

        mState = State.INITIALIZED;

        // Each context owns two single-thread executors, so work queued on one of them runs in
        // submission order.
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mBackgroundExecutor = Executors.newSingleThreadExecutor();

        // Bound to the main looper, so posted work runs on the main thread whichever thread
        // constructed the context.
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // The existence check comes first because mkdirs also returns false for a directory that
        // already exists, which would otherwise throw here.
        if (!mAdsContainerDir.exists()) {
            if (!mAdsContainerDir.mkdirs()) {
                throw new IllegalStateException("unable to create ads container directory: " + mAdsContainerDir);
            }
        }

        if (!mDownloadDestinationDirectory.exists()) {
            if (!mDownloadDestinationDirectory.mkdirs()) {
                throw new IllegalStateException("unable to create download directory: " + mDownloadDestinationDirectory);
            }
        }

        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isDownloading() {
        return mState == State.DOWNLOADING;
    }

    public long getExpectedArchiveDownloadSize() {
        return mArchiveDownloadSize;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Fresh start: clears every completion flag, including the ads flag, so metadata, archive and
     * ads are all fetched again.
     */
    public void startDownload(String username, String password) {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mMetadataDownloaded = false;
        mAdsDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mCancelled = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(false, username, password);
    }

    /**
     * Leaves mAdsDownloaded as it was and passes true, so IssueDownload first tries to reuse the
     * partial archive already on disk.
     */
    public void continueDownload(String username, String password) {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;

        mMetadataDownloaded = false;
        mArchiveDownloaded = false;
        mPackageExtracted = false;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        startOrContinueDownload(true, username, password);
    }

    /**
     * For an archive that is already downloaded and extracted: the download flags are set to true
     * and no download or extractor is created. mAdsDownloaded keeps its previous value.
     */
    public void continueProcessing() {
        Assertions.assertTrue(mState == State.INITIALIZED);

        mCancelled = false;

        mArchiveDownloaded = true;
        mPackageExtracted = true;
        mMetadataDownloaded = true;
        mHasNotifiedOfIssueReadyToBeOpened = false;

        // Paired with downloadDidEnd once processing succeeds, fails or is cancelled.
        mRuleEngine.downloadBegan(mIssueID);

        mState = State.PROCESSING;

        // Creates the processor that the next two calls rely on.
        startProcessing();

        // No extractor will report files in this path, so the processor is told at once that the
        // file set is complete. The check then begins processing because both mMetadataDownloaded
        // and mPackageExtracted are true.
        mIssueProcessor.allFilesAdded();
        checkStartingIssueProcessor();
    }

    /**
     * Does nothing when no run is active (INITIALIZED) or the run has already finished
     * (PROCESSED). Otherwise it ends the RuleEngine bracket, tears down the helpers and reports
     * cancellation synchronously.
     */
    public void cancel() {
        if (mState == State.PROCESSED || mState == State.INITIALIZED) {
            return;
        }

        // Set before clearState, so runnables already posted see the flag and return.
        mCancelled = true;

        mRuleEngine.downloadDidEnd(mIssueID);

        clearState();

        mListener.issueLoadContextLoadCancelled(this);
    }

    public long getAdBytesDownloaded() {
        return mAdBytesDownloaded;
    }

    public File getExtractionDirectory() {
        return mExtractionDirectory;
    }

    /**
     * Has no once-guard of its own: each call made while all three download flags are true reports
     * completion.
     */
    final void checkNotifyingDownloadComplete() {
        if (mAdsDownloaded && mArchiveDownloaded && mMetadataDownloaded) {
            mListener.issueLoadContextDownloadComplete(this);
        }
    }

    /**
     * The issue is copied into a local before posting, so the listener receives the issue seen at
     * check time even if clearState nulls the field before the runnable runs.
     */
    final void checkNotifyingIssueReadyToBeOpened() {
        if (!mArchiveDownloaded || !mMetadataDownloaded) {
            return;
        }

        final Issue issue = mProcessedIssue;
        if (issue == null) {
            return;
        }

        if (!mAdsDownloaded || !mPackageExtracted) {
            return;
        }

        if (mHasNotifiedOfIssueReadyToBeOpened) {
            return;
        }
        // Set before posting, so a second call arriving before the runnable executes does not post
        // again.
        mHasNotifiedOfIssueReadyToBeOpened = true;

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because cancellation may happen between posting and
                // execution.
                if (mCancelled) {
                    return;
                }

                mListener.issueLoadContextIssueReadyToBeOpened(IssueLoadContext.this, issue);
            }
        });
    }

    private void checkStartingIssueProcessor() {
        // Processing starts once the metadata has arrived and no issue has been produced yet, and
        // only if the processor has not already begun. Once extraction has finished it is started
        // as soon as the metadata is in. That branch assumes mIssueProcessor is non-null, which
        // startProcessing guarantees before extraction begins.
        if (mMetadataDownloaded && ((mProcessedIssue == null && mIssueProcessor != null && !mIssueProcessor.hasBegunProcessing()) || mPackageExtracted)) {
            mIssueProcessor.beginProcessing();
        } else {
            // Only logs. Reached when metadata is still missing, or when processing has begun or
            // an issue already exists while extraction is unfinished.
            final boolean processing = mIssueProcessor != null ? mIssueProcessor.hasBegunProcessing() : false;
            Log.verbose("mIssueProcessor already processing, not starting, processing: %s ", processing);
        }
    }

    /**
     * Succeeds only when all five completion flags are true and the download, metadata and
     * processor references have each been nulled by their own success path. Each later completion
     * calls it again. For example, if ads finish after processing, the ad-finish callback is the
     * one that passes every check.
     */
    private void checkDidSucceed() {
        if (!mArchiveDownloaded) {
            return;
        }
        if (!mMetadataDownloaded) {
            return;
        }
        if (!mAdsDownloaded) {
            return;
        }
        if (!mPackageExtracted) {
            return;
        }
        if (!mIssueProcessed) {
            return;
        }

        if (mIssueDownload != null) {
            return;
        }

        if (mMetadataDownload != null) {
            return;
        }

        if (mIssueProcessor != null) {
            return;
        }

        // State is cleared before notifying, so the listener can immediately start this context
        // again from INITIALIZED.
        clearState();

        Log.info("Load succeeded.");
        mListener.issueLoadContextLoadSucceeded(this);
    }

    /**
     * Cancels and drops each helper and resets the state. Completion flags, byte counters and
     * mMetadataIssue are left unchanged.
     */
    private void clearState() {
        mState = State.INITIALIZED;
        mProcessedIssue = null;
        mPackageDataProcessor = null;

        if (mMetadataDownload != null) {
            mMetadataDownload.cancel();
            mMetadataDownload = null;
        }

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
            mIssueDownload = null;
        }

        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
            mArchiveExtractor = null;
        }

        if (mIssueProcessor != null) {
            mIssueProcessor.cancel();
            mIssueProcessor = null;
        }
    }

    /**
     * Can be called from any thread. Off the main thread, the failure is posted so that it is
     * handled on the main thread.
     */
    final void failedWithError(final Exception e) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    failedWithErrorInternal(e);
                }
            });

            return;
        }

        failedWithErrorInternal(e);
    }

    /**
     * Ignores failures after cancellation, so a run ends with exactly one of failed or cancelled.
     */
    private void failedWithErrorInternal(final Exception error) {
        Assertions.assertMainThread();

        if (mCancelled) {
            return;
        }

        Log.error(String.format("Download for issue failed with error '%s'", (error != null ? error.getMessage() : "")));

        if (mIssueDownload != null) {
            mIssueDownload.cancel();
        }

        // In PROCESSED, onIssueProcessorSuccess has already called downloadDidEnd, and in
        // INITIALIZED no downloadBegan is outstanding. Those states therefore skip the call.
        if (mState == State.DOWNLOADING || mState == State.PROCESSING) {
            mRuleEngine.downloadDidEnd(mIssueID);
        }

        clearState();

        mListener.issueLoadContextLoadFailed(this, error);
    }

    /**
     * Reports -1/-1 (indeterminate) while too little archive data has arrived to give a meaningful
     * ratio. After that it reports bytes and expected size measured from the baseline chosen once
     * per run.
     */
    private void notifyDownloadProgressed(boolean isRealProgress) {
        if (mCancelled) {
            return;
        }

        updateDownloadBytes();

        long totalBytesExpected = -1;
        long totalBytesDownloaded = -1;

        // Example: archive size 52,428,800 and 409,600 bytes received with no ads gives
        // haveVeryLittle true, and 409,600*100/52,428,800 = 0 gives haveLessThan1Percent true, so
        // progress is indeterminate.
        boolean onlycountKnownFiles = getExpectedArchiveDownloadSize() <= 0;
        boolean haveSomeAdsDownloaded = (getAdBytesDownloaded() > 0);
        boolean haveVeryLittle = (mArchiveBytesDownloaded < 1024 * 1024);
        boolean haveLessThan1Percent = mTotalBytesExpected <= 0 || (mArchiveDownloadSize > 0 && (mArchiveBytesDownloaded * 100 / mArchiveDownloadSize < 1));

        // If no response has been recorded yet, the field is zero and this value is the whole
        // elapsed time since boot, so the 1500 ms test does not hold.
        long totalDownloadResumingTime = SystemClock.elapsedRealtime() - mFirstDownloadResponseTime;

        // Only real progress can be indeterminate. Calls with isRealProgress false, made on
        // archive or ad completion, always report numbers.
        if (isRealProgress && haveVeryLittle && (onlycountKnownFiles || (totalDownloadResumingTime < 1500) || (!haveSomeAdsDownloaded && haveLessThan1Percent))) {
            totalBytesExpected = totalBytesDownloaded = -1;
        } else {
            // The baseline is chosen only while the field is negative, so once set it stays fixed
            // for the rest of the run.
            if (mByteCountAtStartOfTellingRealProgress < 0) {
                if (isRealProgress) {
                    // Example: 3,000,000 total downloaded with 2,000,000 before resume gives a
                    // baseline of 1,000,000, so only this session's bytes count.
                    mByteCountAtStartOfTellingRealProgress = mTotalBytesDownloaded - mBytesDownloadedBeforeResume;
                    if (mByteCountAtStartOfTellingRealProgress < 0) {
                        // Fall back to zero if the computed start count is negative.
                        Log.error(String.format("Invalid byteCountAtStartOfTellingRealProgress %d. totalBytesDownloaded %d, bytesDownloadedBeforeResume %d.", mByteCountAtStartOfTellingRealProgress, mTotalBytesDownloaded, mBytesDownloadedBeforeResume));
                        mByteCountAtStartOfTellingRealProgress = 0;
                    }
                } else {
                    mByteCountAtStartOfTellingRealProgress = mBytesDownloadedBeforeResume;
                }

                // Example: a baseline equal to an expected total of 5,000,000 becomes 4,999,999,
                // which keeps the reported expected span at one byte instead of zero.
                if (mByteCountAtStartOfTellingRealProgress == mTotalBytesExpected && mTotalBytesExpected > 0) {
                    mByteCountAtStartOfTellingRealProgress -= 1;
                }
            }

            // Example: 3,500,000 downloaded, a baseline of 1,000,000 and an expected total of
            // 6,000,000 are reported as 2,500,000 of 5,000,000.
            if (mTotalBytesExpected > 0) {
                totalBytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                totalBytesExpected = mTotalBytesExpected - mByteCountAtStartOfTellingRealProgress;
            } else {
                totalBytesDownloaded = mTotalBytesDownloaded - mByteCountAtStartOfTellingRealProgress;
                totalBytesExpected = -1;
            }
        }

        mListener.issueLoadContextProgressedDownload(this, totalBytesDownloaded, totalBytesExpected);
    }

    private void notifyProcessingProgressed() {
        mListener.issueLoadContextProgressedProcessing(this, mProcessingProgress);
    }

    /**
     * Runs on the main thread. Gets the archive DataProcessor at most once per run (clearState
     * resets it), creates a fresh IssueProcessor and extractor, and starts streaming extraction
     * from the download file.
     */
    private void startExtraction() {
        Log.debug("startExtraction, mArchiveExtractor: " + mArchiveExtractor);

        Assertions.assertMainThread();

        if (mArchiveDataNeedsProcessing && mPackageDataProcessor == null) {
            mPackageDataProcessor = mListener.issueLoadContextDataProcessor(this, false);

            if (mPackageDataProcessor == null) {
                // A null processor would let extraction proceed without the required processing,
                // so the run fails immediately instead.
                throw new IllegalStateException("issueLoadContextDataProcessor returned null");
            }
        }

        // The processor must exist before the first extracted file is reported, or that file would
        // be skipped.
        startProcessing();

        mArchiveExtractor = new ArchiveExtractor();
        // Passed only when known. Otherwise the size arrives later from the required content
        // length or from download success.
        if (mArchiveDownloadSize > 0) {
            mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        }
        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {
            @Override
            public void onExtractionSucceeded(final ArchiveExtractor extractor) {
                Log.debug("onExtractionSucceeded");

                // The identity check drops callbacks from an extractor that clearState or a later
                // startExtraction has replaced.
                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();

                mPackageExtracted = true;

                // Runs first so that, with metadata already present, processing has begun before
                // the processor learns no more files will follow.
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.allFilesAdded();
                }

                // Extraction finishing is one of the ready-to-open conditions, so this may now
                // fire.
                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedExtracting(IssueLoadContext.this);
            }

            @Override
            public void onExtractionFailed(final ArchiveExtractor extractor, final Exception e) {
                Log.warn("Extraction failed");
                if (mArchiveExtractor != extractor) {
                    return;
                }

                Assertions.assertMainThread();

                failedWithError(e);
            }

            @Override
            public void onExtractedFile(final ArchiveExtractor extractor, final String relativeFilePath) {
                Log.debug("onExtractedFile, relativeFilePath: " + relativeFilePath);
                if (mArchiveExtractor != extractor) {
                    Log.error("not our extractor, not adding file: " + relativeFilePath);
                    return;
                }

                Assertions.assertMainThread();

                // If metadata arrived before any file, the first extracted file is what starts
                // processing.
                checkStartingIssueProcessor();

                if (mIssueProcessor != null) {
                    mIssueProcessor.addedFileWithRelativePath(relativeFilePath);
                }
            }
        });

        mArchiveExtractor.startExtracting(mDownloadDestinationFile, mExtractionDirectory, mPackageDataProcessor);
    }

    /**
     * Version check in the callback, then JSON serialization on the background executor, then both
     * file writes on the file-system executor, then the flag update posted to the main thread.
     * Each stage returns early once cancelled.
     */
    private void startMetadataDownload(String username, String password) {
        mMetadataDownload = new MetadataDownload(mUrlDownloadQueue, mBackgroundExecutor);
        mMetadataDownload.setListener(new MetadataDownload.Listener() {
            @Override
            public void metadataDownloadDidStart(MetadataDownload download) {
            }

            @Override
            public void metadataDownloadProgressed(MetadataDownload download, long currentBytes, long expectedBytes) {
            }

            @Override
            public void metadataDownloadDidSucceed(MetadataDownload download, final byte[] downloadedBytes, final Issue issue) {
                // Both versions must equal those given at construction. Otherwise the archive and
                // metadata could describe different editions.
                if (issue.getMetadataVersion() != mMetadataVersion || issue.getPackageVersion() != mArchiveVersion) {
                    Log.error("Metadata and/or archive versions don't match: given " + mMetadataVersion + "/" + mArchiveVersion
                            + ", got from issue " + issue.getMetadataVersion() + "/" + issue.getPackageVersion());
                    failedWithError(new Exception("Metadata and/or archive versions don't match"));
                    return;
                }
                mBackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled) {
                            return;
                        }

                        // Apply our issue ID before serializing.
                        issue.setID(mIssueID);

                        JSONObject json;
                        try {
                            json = issue.jsonRepresentation();
                        } catch (JSONException e) {
                            Log.error("Serializing issue JSON", e);
                            failedWithError(new Exception(e));
                            return;
                        }

                        final String jsonString = json.toString();

                        mFileSystemExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (mCancelled) {
                                    return;
                                }

                                // AtomicFile replaces the target only on finishWrite, so readers
                                // see either the old file or the complete new one.
                                AtomicFile xmlAtomicWriter = new AtomicFile(mMetadataXMLPath);
                                FileOutputStream f = null;
                                try {
                                    f = xmlAtomicWriter.startWrite();
                                    f.write(downloadedBytes);
                                    xmlAtomicWriter.finishWrite(f);

                                } catch (IOException e) {
                                    // A failed XML write is logged and the run continues. Only a
                                    // failure of the JSON write below ends the run.
                                    IOUtils.failSilently(xmlAtomicWriter, f);
                                    Log.error("Error writing metadata XML to path '" + mMetadataXMLPath + "'", e);
                                }

                                // This is the same path the IssueProcessor reads. Processing
                                // begins only after mMetadataDownloaded is set, which is posted
                                // after this write completes.
                                AtomicFile jsonAtomicWriter = new AtomicFile(mPartialIssueJSONPath);

                                try {
                                    f = jsonAtomicWriter.startWrite();
                                    f.write(jsonString.getBytes());
                                    jsonAtomicWriter.finishWrite(f);
                                } catch (IOException e) {
                                    Log.error("Error writing partial issue JSON to path '" + mPartialIssueJSONPath + "'", e);
                                    IOUtils.failSilently(jsonAtomicWriter, f);
                                    failedWithError(new Exception(e));
                                    return;

                                }

                                // Flags change only on the main thread, so the check methods,
                                // which also run there, see a consistent set.
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mCancelled) {
                                            return;
                                        }

                                        mMetadataDownload = null;

                                        mMetadataDownloaded = true;

                                        mMetadataIssue = issue;
                                        // Points the metadata issue at the directory that
                                        // extraction fills.
                                        mMetadataIssue.setIssueBasePath(getExtractionDirectory());

                                        mMetadataIssue.setAdsContainerPath(mAdsContainerDir);

                                        mListener.issueLoadContextMetadataDownloaded(IssueLoadContext.this);

                                        // Metadata may be the last missing input, so each
                                        // dependent check runs now: start processing, then
                                        // ready-to-open, then download complete.
                                        checkStartingIssueProcessor();

                                        checkNotifyingIssueReadyToBeOpened();

                                        checkNotifyingDownloadComplete();
                                    }
                                });
                            }
                        });
                    }
                });
            }

            @Override
            public void metadataDownloadDidFailWithError(MetadataDownload download, Exception e) {
                Log.error("Metadata download failed.", e);
                // Nulled before failing, so clearState does not cancel a download that has already
                // ended.
                mMetadataDownload = null;

                failedWithError(e);
            }

            @Override
            public DataProcessor metadataDownloadDataProcessor(MetadataDownload download) {
                // Metadata processing asks for progress notification (true), while the archive
                // path passes false.
                if (mMetadataNeedsProcessing) {
                    return mListener.issueLoadContextDataProcessor(IssueLoadContext.this, true);
                }

                return null;
            }
        });

        mMetadataDownload.startDownload(mMetadataURL, mMetadataDownloadSize, username, password);
    }

    /**
     * Throws if any helper from an earlier run still exists. Both callers reset
     * mMetadataDownloaded first, so through them the metadata is always fetched again alongside
     * the archive.
     */
    private void startOrContinueDownload(final boolean continueDownload, String username, String password) {
        if (mArchiveExtractor != null || mIssueDownload != null || mIssueProcessor != null || mMetadataDownload != null) {
            throw new IllegalStateException("Internal object exists");
        }

        // Paired with downloadDidEnd in onIssueProcessorSuccess, or on failure or cancel.
        mRuleEngine.downloadBegan(mIssueID);

        mArchiveDownloaded = false;

        if (!mMetadataDownloaded) {
            startMetadataDownload(username, password);
        }

        mIssueDownload = new IssueDownload(mUrlDownloadQueue, mFileSystemExecutor);

        // The issue download writes directly to Archive.tar in the download directory
        mDownloadDestinationFile = new File(mDownloadDestinationDirectory, "Archive.tar");

        // Cleared again just before the new download, so callbacks of this run are not ignored.
        mCancelled = false;

        mIssueDownload.configure(mArchiveURL, mDownloadDestinationFile, mArchiveDownloadSize, username, password);
        mIssueDownload.setListener(new IssueDownload.Listener() {

            @Override
            public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception e) {
                Log.warn("issueDownloadDidFail", e);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                mIssueDownload = null;

                failedWithError(e);
            }

            @Override
            public void issueDownloadBytesReceived(IssueDownload issueDownload, long totalBytesReceived, long totalBytesExpected) {
                Log.debug("issueDownloadBytesReceived, totalReceived %d, expectedContentLength %d", totalBytesReceived, totalBytesExpected);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // if we didn't know how big the download is, set it now
                if (totalBytesExpected > 0 && getExpectedArchiveDownloadSize() <= 0) {
                    mArchiveDownloadSize = totalBytesExpected;
                }

                // Stored as an absolute count, so repeated or coalesced callbacks cannot
                // double-count.
                mArchiveBytesDownloaded = totalBytesReceived;

                notifyDownloadProgressed(true);

                // The first bytes start streaming extraction, and later bytes tell the running
                // extractor that more of the file can be read.
                if (mArchiveExtractor == null) {
                    startExtraction();
                } else {
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                }
            }

            @Override
            public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Extraction starts from the bytes already on disk, then the network download
                // resumes for the rest, unless processing has already finished.
                if (mState != State.PROCESSED) {
                    startExtraction();
                    mIssueDownload.continueDownload();
                }
            }

            @Override
            public void issueDownloadDidSucceed(final IssueDownload issueDownload) {
                Log.info("Download succeed for URL %s", issueDownload.getURL());
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // The download is finished, but extraction and processing may still be running, so
                // the state becomes PROCESSING rather than finished.
                mArchiveDownloaded = true;
                mIssueDownload = null;

                mState = State.PROCESSING;

                long archiveDownloadSize = issueDownload.getTotalDownloadedLength();
                // Compared only when both sizes are known. Example: 9,999,000 received against an
                // expected 10,000,000 fails the run through the failure callback.
                if (archiveDownloadSize > 0 && mArchiveDownloadSize > 0 && archiveDownloadSize != mArchiveDownloadSize) {
                    String error = "Downloaded archive size doesn't match expected size: " + archiveDownloadSize + " != " + mArchiveDownloadSize + ".";
                    Log.error(error);
                    issueDownloadDidFailWithError(issueDownload, new Exception(error));
                    return;
                }

                // Relies on an earlier bytes-received or existing-file callback having created the
                // extractor. The final size tells it where the source file ends.
                mArchiveExtractor.setSourceFileSize(archiveDownloadSize);
                mArchiveExtractor.noteBytesAreReadableFromSourceFile();

                checkNotifyingIssueReadyToBeOpened();
                // False forces a numeric report, so the final progress is never indeterminate.
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkDidSucceed();
            }

            @Override
            public void issueDownloadDidStart(IssueDownload issueDownload) {
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // continueDownload is captured from the enclosing call to decide between the
                // resumed and the started event.
                if (continueDownload) {
                    mListener.issueLoadContextResumedDownload(IssueLoadContext.this);
                } else {
                    mListener.issueLoadContextStartedDownload(IssueLoadContext.this);
                }
            }

            @Override
            public void issueDownloadReceivedResponse(final IssueDownload issueDownload, final boolean resumed, final long bytesDownloadedBeforeResume) {
                Log.verbose("issue download received response, resumed: %s", resumed, bytesDownloadedBeforeResume);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Recorded only once, so the 1500 ms window counts from the first response and not
                // from a later resume.
                if (mFirstDownloadResponseTime <= 0) {
                    mFirstDownloadResponseTime = SystemClock.elapsedRealtime();
                }

                mBytesDownloadedBeforeResume = bytesDownloadedBeforeResume;

                mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, resumed, bytesDownloadedBeforeResume);
            }

            @Override
            public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long contentLengthRequired) {
                Log.debug("required content length received: %d", contentLengthRequired);
                Assertions.assertMainThread();

                if (mCancelled) {
                    return;
                }

                // Only the exact -1 marker is replaced. A known size, or another non-positive
                // value, is kept.
                if (mArchiveDownloadSize == -1) {
                    mArchiveDownloadSize = contentLengthRequired;
                }

                if (mArchiveDownloadSize > 0 && mArchiveExtractor != null) {
                    mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
                }

                mListener.issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext.this, mArchiveDownloadSize);
            }
        });

        // The state is set after the listener is wired but before the download starts, so
        // isDownloading is true by the time callbacks can arrive.
        mState = State.DOWNLOADING;

        if (!continueDownload) {
            mIssueDownload.startDownload();
        } else {
            // Tries to reuse the file already on disk first. When IssueDownload reports it cannot,
            // the network download resumes directly.
            if (!mIssueDownload.startProcessingExistingFile()) {
                mIssueDownload.continueDownload();
            }
        }
    }

    /**
     * Assigns a new processor that reads the partial issue JSON and the extraction directory, and
     * routes its events back into the completion flags.
     */
    private void startProcessing() {
        mIssueProcessor = new IssueProcessor(mAdManager, mPartialIssueJSONPath, getExtractionDirectory(), mAdsContainerDir, mRuleEngine, mCommonBitmapManagerInfoLoadListener);
        mIssueProcessor.setListener(new IssueProcessor.Listener() {
            @Override
            public void onIssueProcessorSuccess(final IssueProcessor issueProcessor, final Issue processedIssue, final byte[] serializedData, final boolean sameDataAsBefore) {
                Log.info("onIssueProcessorSuccess");

                // The order matters. The issue is stored and ready-to-open checked before the
                // listener hears of it, the RuleEngine bracket ends, and the processor is nulled
                // before checkDidSucceed, which requires it to be null.
                mState = State.PROCESSED;
                mIssueProcessed = true;

                mProcessedIssue = processedIssue;

                checkNotifyingIssueReadyToBeOpened();

                mListener.issueLoadContextFinishedProcessing(IssueLoadContext.this, processedIssue, serializedData, sameDataAsBefore);

                mRuleEngine.downloadDidEnd(mIssueID);

                mIssueProcessor = null;

                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e) {
                Log.error("IssueProcessor.Listener onIssueProcessorFailure", e);
                try {
                    // Guarded by a catch of Throwable, which also covers the continueProcessing
                    // path where no extractor was created.
                    mArchiveExtractor.cancel();
                } catch (Throwable t) {
                    Log.warn("error while cancelling ArchiveExtractor", t);
                }
                failedWithError(e);
            }

            @Override
            public void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue readyIssue) {
                Log.info("IssueProcessor.Listener onIssueReadyToBeOpened");

                // An issue can be openable before full processing ends, so the ready check runs
                // with this early result.
                mProcessedIssue = readyIssue;

                checkNotifyingIssueReadyToBeOpened();
            }

            @Override
            public void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor) {
                Log.info("IssueProcessor.Listener AdDownloadFinish");
                // Forces the ad byte count to its expected total so the progress sum reaches
                // completion.
                mAdBytesDownloaded = mAdBytesExpected;
                mAdsDownloaded = true;
                notifyDownloadProgressed(false);
                checkNotifyingDownloadComplete();
                checkNotifyingIssueReadyToBeOpened();
                checkDidSucceed();
            }

            @Override
            public void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long currentBytes, long expectedBytes) {
                mAdBytesDownloaded = currentBytes;
                mAdBytesExpected = expectedBytes;
                notifyDownloadProgressed(true);
            }

            @Override
            public void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress) {
                Log.debug("IssueProcessor.Listener onIssueProcessorProcessingProgress " + ((int) (progress * 100)) + "%");
                mProcessingProgress = progress;
                notifyProcessingProgressed();
            }
        });
    }

    /**
     * Example: an archive of 8,000,000 and ads of 2,000,000 give an expected total of 10,000,000.
     * With both sizes unknown or non-positive, the expected total is -1. Only positive downloaded
     * counts are added.
     */
    private void updateDownloadBytes() {
        long totalBytesExpected = 0;
        if (mArchiveDownloadSize > 0) {
            totalBytesExpected += mArchiveDownloadSize;
        }
        if (mAdBytesExpected > 0) {
            totalBytesExpected += mAdBytesExpected;
        }
        if (totalBytesExpected <= 0) {
            totalBytesExpected = -1;
        }

        long totalBytesDownloaded = 0;
        if (mArchiveBytesDownloaded > 0) {
            totalBytesDownloaded += mArchiveBytesDownloaded;
        }
        if (mAdBytesDownloaded > 0) {
            totalBytesDownloaded += mAdBytesDownloaded;
        }

        mTotalBytesExpected = totalBytesExpected;
        mTotalBytesDownloaded = totalBytesDownloaded;
    }

    /**
     * start methods require INITIALIZED, download runs move to DOWNLOADING and then PROCESSING,
     * processor success sets PROCESSED, and clearState returns to INITIALIZED.
     */
    public enum State {
        INVALID,
        INITIALIZED,
        DOWNLOADING,
        PROCESSING,
        PROCESSED
    }

    /**
     * Receives every outcome and progress event of a run. Exactly one of failed, cancelled or
     * succeeded ends each run that reaches a terminal state.
     */
    public interface Listener {
        void issueLoadContextLoadFailed(IssueLoadContext download, Exception error);

        void issueLoadContextLoadCancelled(IssueLoadContext download);

        void issueLoadContextLoadSucceeded(IssueLoadContext download);

        void issueLoadContextDownloadComplete(IssueLoadContext download);

        void issueLoadContextMetadataDownloaded(IssueLoadContext download);

        void issueLoadContextStartedDownload(IssueLoadContext download);

        void issueLoadContextResumedDownload(IssueLoadContext download);

        void issueLoadContextReceivedResponse(IssueLoadContext issueLoadContext, boolean resumed, long downloadedBytes);

        void issueLoadContextProgressedDownload(IssueLoadContext download, long downloadedBytes, long expectedBytes);

        void issueLoadContextProgressedProcessing(IssueLoadContext download, float progress);

        void issueLoadContextFinishedExtracting(IssueLoadContext download);

        void issueLoadContextFinishedProcessing(IssueLoadContext download, Issue processedIssue, byte[] processedByteArray, boolean issueSame);

        void issueLoadContextIssueReadyToBeOpened(IssueLoadContext download, Issue issue);

        /**
         * Called with true for metadata and false for the archive. A null return for the archive
         * makes startExtraction throw.
         */
        DataProcessor issueLoadContextDataProcessor(IssueLoadContext download, boolean notifyProgress);

        /**
         * Receives the size as it stands after a -1 has been replaced by the server's content
         * length.
         */
        void issueLoadContextReceivedRequiredArchiveDownloadSize(IssueLoadContext download, long size);
    }
}
