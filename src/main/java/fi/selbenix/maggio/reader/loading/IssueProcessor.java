/*
 * Turns a partly downloaded issue into a fully processed one. It loads the issue from its partial
 * JSON, lists the page orientations that still need a large image, thumbnails or link data, and
 * loads the issue's ads. As input files arrive, either found on disk or announced by the caller,
 * it hands a PageOrientationProcessOperation for each ready orientation to the rule engine. All
 * bookkeeping runs on one single-thread executor, while listener callbacks are posted to the
 * handler of the constructing thread. The expected call order is setListener, beginProcessing,
 * addedFileWithRelativePath for each file, then allFilesAdded; cancel may come at any time.
 * Ready-to-open fires once the first spread is processed, and success follows an integrity check
 * of every non-ad page.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.AtomicFile;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the Operation.Listener of every operation it creates, so results come back
 * through operationDidFinish and operationDidFailWithError.
 */
public class IssueProcessor implements Operation.Listener {

    public final AdManager mAdManager;
    /**
     * Read once when processing begins. It is rewritten after each finished operation that does
     * not complete the issue, and removeTempFiles deletes it while processing is still running.
     */
    public final File mPartialIssueJSONPath;
    /**
     * Base directory that resolves the relative paths in mFilesReadyForProcessing and the
     * thumbnail file paths.
     */
    public final File mIssueBasePath;
    public final File mAdsContainerDir;
    /**
     * Receives each created operation. It is told when processing begins and when the mandatory
     * pages are processed.
     */
    public final RuleEngine mRuleEngine;

    /**
     * Bound to the looper of the thread that built the processor. Listener callbacks, the final
     * JSON serialization in didFinish, and AdLoader start and cancel all run there.
     */
    public Handler mCallbackHandler;
    /**
     * The lists, counters and mOperations below are touched only from tasks on this single thread,
     * so they need no locks.
     */
    public Executor mInternalExecutor;

    /**
     * Volatile because cancel sets it on the caller's thread while executor tasks and handler
     * runnables read it.
     */
    public volatile boolean mCancelled;
    /**
     * Set by success or failure. The public entry points check it before queueing any work.
     */
    public volatile boolean mDone;
    public boolean mHasBegun;
    /**
     * Guards the ready-to-open event so it is delivered at most once.
     */
    public boolean mHasNotifiedDelegateOfIssueReadyToBeOpened;
    public Listener mListener;
    public Issue mIssue;

    /**
     * Orientations still lacking a processed large image or thumbnails. An entry leaves when its
     * files or ad are ready and it is started, or when its ad fails to load.
     */
    public ArrayList<PageOrientation> mWaitingPageOrientations;
    /**
     * Orientations that have a content-data path but no links yet. Each leaves once its
     * content-data file is among the ready files.
     */
    public ArrayList<PageOrientation> mWaitingLinkPageOrientations;
    /**
     * Ad orientations whose ad failed to load. A later successful load of the same ad can move
     * them back to the waiting list.
     */
    public HashSet<PageOrientation> mFailedAdPageOrientations;
    /**
     * Fixed at the number of waiting orientations found at start. It serves only as the
     * denominator of the debug progress line.
     */
    public int mTotalUnprocessedPageOrientations;
    public int mTotalProcessedPageOrientations;
    /**
     * Last posted count of settled required orientations, so progress is posted only when the
     * count changes.
     */
    public int mProcessedRequiredPageOrientationsCount;

    /**
     * Operations started but not yet finished or failed. It must be empty before isDone can hold.
     */
    public ArrayList<Operation> mOperations;

    /**
     * Paths relative to mIssueBasePath, from the disk scan and from addedFileWithRelativePath. It
     * is only searched with contains, so a duplicate entry changes nothing.
     */
    public ArrayList<String> mFilesReadyForProcessing;
    public boolean mAllFilesHaveBeenAdded;
    /**
     * False while an AdLoader is still running. It is also left false when preparing the ad
     * container fails.
     */
    public boolean mAdsHaveBeenLoaded;
    public AdLoader mAdLoader;
    /**
     * Unprocessed orientations of the first spread. Their progress drives the processing progress
     * and the ready-to-open event; the field stays null when nothing was waiting at start.
     */
    public ArrayList<PageOrientation> mRequiredProcessedPageOrientations;

    /**
     * Told when an M2017 variant issue has loaded, and asked by VP9 orientations whether the
     * common bitmap manager is loaded.
     */
    public CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;

    public IssueProcessor(AdManager adManager, File partialIssueJSONPath, File issueBasePath, File adsContainerDir, RuleEngine ruleEngine, CommonBitmapManagerInfoLoadListener listener) {
        mAdManager = adManager;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mIssueBasePath = issueBasePath;
        mRuleEngine = ruleEngine;
        mAdsContainerDir = adsContainerDir;
        // Uses Looper.myLooper(), so the constructing thread must have a looper; every callback
        // arrives on that thread.
        mCallbackHandler = new Handler(Looper.myLooper());
        mInternalExecutor = Executors.newSingleThreadExecutor();
        mFilesReadyForProcessing = new ArrayList<String>();
        mOperations = new ArrayList<Operation>();
        mCommonBitmapManagerInfoLoadListener = listener;
    }

    /**
     * Callbacks delivered on mCallbackHandler. Each is dropped when the processor is cancelled or
     * no listener is set.
     */
    public interface Listener {
        void onIssueReadyToBeOpened(IssueProcessor issueProcessor, Issue issue);
        void onIssueProcessorProcessingProgress(IssueProcessor issueProcessor, float progress);
        void onIssueProcessorAdDownloadProgress(IssueProcessor issueProcessor, long downloadedBytes, long totalBytes);
        void onIssueProcessorAdDownloadFinish(IssueProcessor issueProcessor);
        void onIssueProcessorSuccess(IssueProcessor issueProcessor, Issue issue, byte[] jsonData, boolean anyAdFailedToLoad);
        void onIssueProcessorFailure(IssueProcessor issueProcessor, Exception e);
    }

    /**
     * Events posted while no listener is set are dropped, not queued.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Refuses to start after cancel, after completion, or when already started. The queued task
     * loads the issue and gathers its orientations, then starts ad loading. It finishes at once if
     * nothing is waiting. Otherwise it plans thumbnails, scans the disk and starts whatever is
     * ready.
     */
    public void beginProcessing() {
        if (mCancelled || mDone) {
            Log.warn("refusing to begin processing, cancelled: %s, done: %s", mCancelled, mDone);
            return;
        }

        if (hasBegunProcessing()) {
            Log.warn("processing already began.");
            return;
        }

        // Set on the caller's thread before queueing, so a second call returns before anything is
        // queued.
        mHasBegun = true;

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception here, whether from loading, setting paths or the rule engine,
                    // fails the whole issue and ends the task.
                    mIssue = Issue.loadIssue(mPartialIssueJSONPath);
                    mIssue.setIssueBasePath(mIssueBasePath);
                    mIssue.setAdsContainerPath(mAdsContainerDir);

                  // M2017 variant issues are handed to the bitmap-manager listener before any VP9
                  // orientation is examined.
                  if (mIssue.isM2017Variant() && mCommonBitmapManagerInfoLoadListener != null) {
                      mCommonBitmapManagerInfoLoadListener.loadedCommonBitmapManagerInfoForIssue(mIssue);
                  }

                    mRuleEngine.processingBegan(mIssue.getID());
                }
                catch (Exception e) {
                    Log.error(e);
                    failedWithError(new Exception(e));
                    return;
                }

                // gatherPageOrientations creates the waiting lists and the failed set that every
                // later step and every ad callback reads.
                gatherPageOrientations();
                startLoadingAds();

                // mAdsHaveBeenLoaded is already true here only when the issue has no ads. Only
                // then, with no orientation waiting for files or links, does the issue finish
                // without scanning the disk.
                if (mWaitingPageOrientations.size() == 0 && mWaitingLinkPageOrientations.size() == 0 && mAdsHaveBeenLoaded) {
                    didFinish();
                    return;
                }

                // Thumbnail references are assigned before any operation is created below.
                createThumbnailSizes();
                // Files already under the base directory count as ready without being announced
                // again.
                readFilesAlreadyOnDisk();

                if (!isReadyForProcessing()) {
                    return;
                }

                checkForStartingProcessing();
                // An earlier allFilesAdded task ran before the issue existed: it set the flag and
                // returned. It is replayed here so its end-of-input checks still happen.
                if (mAllFilesHaveBeenAdded) {
                    allFilesAdded();
                }
            }
        });
    }

    /**
     * Sets the flag at once on the caller's thread, so queued tasks and posted callbacks see it
     * and return. The teardown itself runs on the executor after the tasks already queued. Does
     * nothing after completion or an earlier cancel.
     */
    public void cancel() {
        if (mCancelled || mDone) {
            return;
        }

        mCancelled = true;
        // Cleared so hasBegunProcessing reports false; beginProcessing still refuses because
        // mCancelled stays set.
        mHasBegun = false;

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                cancelOperationsAndAdLoading();
            }
        });
    }

    /**
     * Works only while the processor is running; after cancel or completion the partial JSON file
     * is kept.
     */
    public void removeTempFiles() {
        if (mCancelled || mDone) {
            return;
        }

        if (mPartialIssueJSONPath != null) {
            mPartialIssueJSONPath.delete();
        }
    }

    /**
     * The path must be relative to mIssueBasePath, because readiness is decided by matching
     * file-reference paths against these strings. A file added before the issue has loaded is
     * stored, and the begin task picks it up when it calls checkForStartingProcessing.
     */
    public void addedFileWithRelativePath(final String relativePath) {
        if (mCancelled || mDone) {
            Log.warn("already canceled or done, not adding file: %s", relativePath);
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because cancel may have happened after it was
                // queued.
                if (mCancelled) {
                    Log.warn("already canceled not adding file: %s", relativePath);
                    return;
                }

                Log.verbose("adding file to mFilesReadyForProcessing: %s", relativePath);

                mFilesReadyForProcessing.add(relativePath);

                if (!isReadyForProcessing()) {
                    Log.warn("not yet ready for processing, skipping processing start for path %s", relativePath);
                    return;
                }

                checkForStartingProcessing();
            }
        });
    }

    /**
     * Signals that no more files will arrive. After ready work is started, a leftover link
     * orientation fails the issue, and so does a waiting non-ad orientation. Waiting ad
     * orientations are allowed because they depend on the ad loader, not on files.
     */
    public void allFilesAdded() {
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                mAllFilesHaveBeenAdded = true;

                if (!isReadyForProcessing()) {
                    return;
                }

                checkForStartingProcessing();

                // Content-data files can no longer arrive, so any orientation still waiting for
                // links is fatal.
                if (mWaitingLinkPageOrientations.size() > 0) {
                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but " +
                            "there are still pageOperations waiting for link processing: " +
                            "'" + mWaitingLinkPageOrientations + "'.");
                    failedWithError(new Exception("All files added but there are still " +
                            "pageOrientations waiting for link processing, total: " +
                            mWaitingPageOrientations.size() + ", first: " + (mWaitingPageOrientations.size() > 0 ? mWaitingPageOrientations.get(0) : null)));
                    return;
                }

                // The first waiting non-ad orientation fails the issue, and the loop stops so the
                // failure is raised once.
                for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                    if (pageOrientation.getPage().isAdPage()) {
                        continue;
                    }

                    Log.error("All files have been added for issue '" + mIssue.getID() + "', but " +
                            "there are still pageOperations waiting for processing: " +
                            "'" + mWaitingPageOrientations + "'.");
                    failedWithError(new Exception("Non-ad files waiting for processing to start " +
                            "even after all files have been added"));
                    break;
                }
            }
        });
    }

    public boolean hasBegunProcessing() {
        return mHasBegun;
    }

    // OperationListener
    @Override
    public void operationDidFinish(final Operation operation, final Object result) {
        // May be called from the operation's own thread, so the bookkeeping moves to the executor.
        // Each finished operation adds one to the processed count and updates readiness and
        // progress. It then checks for completion, and while not complete it saves the issue JSON
        // so processed flags survive a restart.
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                // Removing it lets mOperations become empty, which isDone requires.
                mOperations.remove(operation);

                mTotalProcessedPageOrientations += 1;

                checkIsIssueReadyToBeOpened();

                // With 7 of 20 orientations processed this logs 7/20 (35%). The int cast truncates
                // 7*100f/20 = 35.0, and 2 of 3 logs 66%.
                Log.debug("Processing progress (all page orientations): "
                        + mTotalProcessedPageOrientations + "/" + mTotalUnprocessedPageOrientations
                        + " (" + (int)(mTotalProcessedPageOrientations * 100f
                        / mTotalUnprocessedPageOrientations) + "%)");

                checkForFinish();

                // Once everything is done, didFinish delivers the final JSON to the listener, so
                // the partial file is not rewritten.
                if (!isDone()) {
                    writePartialJSONToDisk();
                }
            }
        });
    }

    @Override
    public void operationDidFailWithError(final Operation operation, final Exception e) {
        // Like operationDidFinish, it moves to the executor and advances the processed count.
        // Unlike it, it neither updates ready-to-open nor saves the partial JSON.
        if (mCancelled || mDone) {
            return;
        }

        mInternalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                mOperations.remove(operation);

                mTotalProcessedPageOrientations += 1;

                // A failed optional operation only advances the counter and checks for finish. Only
                // a required operation fails the whole issue.
                if (operation.isRequired()) {
                    failedWithError(e);
                } else {
                    checkForFinish();
                }
            }
        });
    }

    /**
     * Gives each waiting orientation a planned thumbnail list unless it already has one, whether
     * processed or loaded from JSON. A processed orientation must already hold at least one
     * thumbnail. A null from createThumbnails leaves the orientation without a list.
     */
    private void createThumbnailSizes() {
        Assertions.assertNotMainThread();

        for (PageOrientation pageOrientation : mWaitingPageOrientations) {
            if (pageOrientation.areThumbnailsProcessed()) {
                Assertions.assertTrue(pageOrientation.getThumbnails().size() > 0);
                continue;
            }

            if (pageOrientation.getThumbnails() != null) {
                continue;
            }

            pageOrientation.setThumbnails(createThumbnails(pageOrientation));
        }
    }

    /**
     * Becomes true once the begin task has loaded the issue. File tasks that run earlier only
     * store their path and return.
     */
    private boolean isReadyForProcessing() {
        return mIssue != null;
    }

    /**
     * Builds one JPEG thumbnail reference per image size the spread reports for this page and
     * orientation, skipping the first size. Returns null when the spread reports no sizes. Non-ad
     * pages with a large-image path get their thumbnails in that file's parent directory; other
     * pages get a bare file name.
     */
    public static ArrayList<Thumbnail> createThumbnails(PageOrientation pageOrientation) {
        ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();

        Page page = pageOrientation.getPage();
        ArrayList<Size> allSizes = page.getSpread().allImageSizes(page, pageOrientation.getOrientation());
        if (allSizes == null) {
            Log.warn("allSizes is null.");
            return null;
        }

        // Index 0 is skipped. Sizes [S0, 400x300, 200x150] yield two thumbnails, sized 400x300 and
        // 200x150.
        for (Size size : allSizes.subList(1, allSizes.size())) {
            // Sizes must be whole numbers because the file name prints them as integers.
            Assertions.assertTrue((int)size.width == size.width);
            Assertions.assertTrue((int)size.height == size.height);

            PageFileReference.PageFileReferenceType defaultType = PageFileReference.PageFileReferenceType.JPEG;

            String folderParentPath = "";
            // Ad pages and pages without a large-image path keep bare file names.
            if (!pageOrientation.getPage().isAdPage() && pageOrientation.getPageFileReference().getFilePath() != null) {
                String fullTextureName = pageOrientation.getPageFileReference().getFilePath();
                folderParentPath = new File(fullTextureName).getParentFile().getAbsolutePath();
            }

            // Page index 4 with size 200x150 gives thumb_5_<orientation in lower case>_200x150
            // plus the JPEG extension. Locale.US keeps the digits and lower-casing independent of
            // the device locale.
            String fileName = String.format(Locale.US, "thumb_%d_%s_%dx%d.%s",
                                            page.getIndexInIssue()+1,
                                            pageOrientation.getOrientation().toString().toLowerCase(Locale.US),
                                            (long)size.width,
                                            (long)size.height,
                                            defaultType.getFileExtension());

            if (folderParentPath.length() > 0) {
                fileName = folderParentPath + File.separator + fileName;
            }

            PageFileReference fileRef = new PageFileReference();
            fileRef.setFilePath(fileName);
            fileRef.setType(defaultType);

            Thumbnail thumbnail = new Thumbnail();
            thumbnail.setFileReference(fileRef);
            thumbnail.setSize(size);

            thumbnails.add(thumbnail);
        }

        return thumbnails;
    }

    /**
     * Shared step after new input: start ready orientations, then update readiness and progress,
     * then check for completion. Starting comes first because it empties the waiting lists and
     * fills mOperations, and isDone depends on both.
     */
    private void checkForStartingProcessing() {
        Assertions.assertNotMainThread();

        if (!isReadyForProcessing()) {
            Log.warn("not ready for processing, pageOrientation not processed");
            return;
        }

        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * Counts settled required orientations and posts settled/required as progress when the count
     * changes; 3 of 4 posts 0.75. Ad pages always count as settled. A non-ad orientation counts
     * once its large image and thumbnails are both processed. When none block, the ready event
     * fires. With no required list, because nothing was waiting at start, the issue is ready at
     * once.
     */
    private void checkIsIssueReadyToBeOpened() {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }

        // The cancel check must come first, because cancel clears mHasBegun and this would
        // otherwise throw.
        if (!hasBegunProcessing()) {
            throw new IllegalStateException("Processor must have been started first");
        }

        if (mHasNotifiedDelegateOfIssueReadyToBeOpened) {
            return;
        }

        boolean isReady = true;

        if (mRequiredProcessedPageOrientations != null) {
            int processedCount = 0;

            for (PageOrientation pageOrientation : mRequiredProcessedPageOrientations) {
                Page page = pageOrientation.getPage();

                boolean hasProcessedOrientation = pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed();
                boolean adPageDone = (page.getAdID() == null) || (page.isAdLoaded());
                boolean pageFailedToLoad = mFailedAdPageOrientations.contains(pageOrientation);

                boolean adProcessed = page.getAdID() != null;

                if (adPageDone && !(hasProcessedOrientation || adProcessed) && !pageFailedToLoad) {
                    isReady = false;
                    continue;
                }

                processedCount++;
            }

            if (mProcessedRequiredPageOrientationsCount != processedCount) {
                mProcessedRequiredPageOrientationsCount = processedCount;
                notifyOfProgress((float)processedCount/(float)mRequiredProcessedPageOrientations.size());
            }
        }

        if (!isReady) {
          return;
        }

        issueIsReadyToBeOpened();
    }

    /**
     * The flag is set first so later checks return early. The issue is then marked, the rule
     * engine is told, and the listener is notified.
     */
    private void issueIsReadyToBeOpened() {
        mIssue.setMandatoryPagesProcessed(true);
        mHasNotifiedDelegateOfIssueReadyToBeOpened = true;
        mRuleEngine.mandatoryPagesProcessed(mIssue.getID());
        notifyIssueIsReadyToBeOpened(mIssue);
    }

    private void checkForFinish() {
        Assertions.assertNotMainThread();

        if (isDone()) {
            didFinish();
        }
    }

    /**
     * Needs four things: no running operations, no orientation waiting for files or ads, ad
     * loading finished or not needed, and no link data pending. Orientations in the failed-ad set
     * are outside the waiting list, so they do not block.
     */
    private boolean isDone() {
        return (mOperations == null || mOperations.isEmpty()) &&
                mWaitingPageOrientations.isEmpty() &&
                mAdsHaveBeenLoaded &&
                mWaitingLinkPageOrientations.isEmpty();
    }

    /**
     * Forces a last ready check, which may fire ready-to-open, and posts 100% progress. It then
     * serializes the issue on the handler thread and passes the bytes back to the executor for the
     * integrity check. A JSONException is also sent back to the executor, because failedWithError
     * asserts it is not on the main thread.
     */
    private void didFinish() {
        checkIsIssueReadyToBeOpened();

        notifyOfProgress(1.0f);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }

                mIssue.setMandatoryPagesProcessed(true);

                JSONObject finalJsonObject = null;

                try {
                    finalJsonObject = mIssue.jsonRepresentation();

                } catch (final JSONException e) {
                    Log.error(e);
                    mInternalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            failedWithError(new Exception(e));
                        }
                    });
                    return;
                }

                final JSONObject jsonObject = finalJsonObject;

                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // String.getBytes() uses the platform default charset, which is UTF-8 on
                        // Android.
                        byte[] jsonData = jsonObject.toString().getBytes();
                        succeededWithIssueDataRepresentation(mIssue, jsonData);
                    }
                });
            }
        });
    }

    private void succeededWithIssueDataRepresentation(Issue issue, byte[] writtenJSONData) {
        Assertions.assertNotMainThread();

        // Several events can reach didFinish once everything is done, such as a finished operation
        // and the ad loader both calling checkForFinish. Only the first to get here reports
        // success.
        if (mDone) {
            return;
        }

        // The check may fail the issue itself and return false. A cancel seen during the check
        // also ends here, with no callback.
        boolean result = assertIntegrity();
        if (mCancelled) {
            return;
        }

        if (!result) {
            return;
        }

        // Reports whether any ad is still unloaded; a later successful load of the same ad would
        // have emptied its entries from the failed set.
        boolean containsUnloadedAds = mFailedAdPageOrientations.size() > 0;
        mDone = true;
        notifyDidSucceed(issue, writtenJSONData, containsUnloadedAds);
    }

    /**
     * Checks every orientation of every non-ad page: large image processed, thumbnails processed,
     * a thumbnail list present, and each thumbnail with a path that exists under mIssueBasePath.
     * The first failed check fails the issue and returns false, and so does any exception, such as
     * one from a null thumbnail list. A cancel seen between pages returns false without a failure.
     */
    private boolean assertIntegrity() {
        try {
            for (Page page : mIssue.getPages()) {
                if (mCancelled) {
                    return false;
                }

                for (PageOrientation pageOrientation : page.getPageOrientations()) {
                    // Ad pages are skipped whether or not their ad loaded.
                    if(page.isAdPage() || (page.isAdPage() && page.isAdLoaded() == false)) {
                        // no ad image
                        continue;
                    }
                    if (!pageOrientation.isLargeImageProcessed()) {
                        failedWithError(new Exception("Large image not processed"));
                        return false;
                    }

                    if (!pageOrientation.areThumbnailsProcessed()) {
                        failedWithError(new Exception("Thumbnails not processed"));
                        return false;
                    }

                    // A portrait orientation in a spread that uses the landscape layout for
                    // thumbnails may have an empty list; every other orientation needs at least
                    // one thumbnail.
                    boolean thumbnailsAreOK = page.getSpread().getShouldUseLandscapeLayoutForThumbnails() && pageOrientation.getOrientation() == Orientation.PORTRAIT || (pageOrientation.getThumbnails().size() > 0);
                    if (!thumbnailsAreOK) {
                        failedWithError(new Exception("Landscape thumbnails not processed"));
                        return false;
                    }

                    for (Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                        if (thumbnail.getFileReference().getFilePath() == null) {
                            failedWithError(new Exception("Thumbnail doesn't have file path"));
                            return false;
                        }

                        if (!new File(mIssueBasePath, thumbnail.getFileReference().getFilePath()).exists()) {
                            failedWithError(new Exception("Thumbnail file doesn't exist"));
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.error("unexpected error from assertIntegrity", e);
            failedWithError(new Exception(e));
            return false;
        }

        return true;
    }

    /**
     * mDone is set before teardown so that ad and operation tasks still queued return early.
     * Nothing is reported after cancel. Must run on the executor.
     */
    private void failedWithError(Exception e) {
        Assertions.assertNotMainThread();

        if (mCancelled) {
            return;
        }

        mDone = true;
        cancelOperationsAndAdLoading();
        notifyFailedWithError(e);
    }

    /**
     * Runs once per processor, as the assertions require. Every orientation lacking a large image
     * or thumbnails joins the waiting list and the total. Every orientation with a content-data
     * path but no links joins the link list.
     */
    private void gatherPageOrientations() {
        Assertions.assertTrue(mWaitingPageOrientations == null);
        Assertions.assertTrue(mTotalUnprocessedPageOrientations == 0);

        ArrayList<PageOrientation> result = new ArrayList<PageOrientation>();
        ArrayList<PageOrientation> linkedResult = new ArrayList<PageOrientation>();

        for (Page page : mIssue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    result.add(pageOrientation);
                }

                if (pageOrientation.getPageFileReference().getContentDataPath() != null && pageOrientation.getLinks() == null) {
                     linkedResult.add(pageOrientation);
                }
            }
        }

        mWaitingPageOrientations = result;

        mWaitingLinkPageOrientations = linkedResult;

        mTotalUnprocessedPageOrientations = result.size();

        // Created before the early return below, because ad callbacks, the ready check and the
        // success path all read it.
        mFailedAdPageOrientations = new HashSet<PageOrientation>();

        // With nothing waiting, the required list stays null, so the ready check passes
        // immediately.
        if (mWaitingPageOrientations.size() == 0) {
            return;
        }

        ArrayList<PageOrientation> requiredResult = new ArrayList<PageOrientation>();

        // Only the first spread gates ready-to-open. If it has one page with two unprocessed
        // orientations, progress steps through 0, 0.5 and 1.
        for (Page page : mIssue.getSpreads().get(0).getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                if (!pageOrientation.isLargeImageProcessed() || !pageOrientation.areThumbnailsProcessed()) {
                    requiredResult.add(pageOrientation);
                }
            }
        }

        mRequiredProcessedPageOrientations = requiredResult;
        mProcessedRequiredPageOrientationsCount = 0;
        notifyOfProgress(0f);
    }

    /**
     * With no ad identifiers, ads count as loaded and the finish event is posted at once.
     * Otherwise a new AdLoader queues every ad and is started on the handler thread. Each loader
     * callback moves to the executor and is dropped once the processor has stopped.
     */
    private void startLoadingAds() {
        ArrayList<String> adIdentifiers = mIssue.getAdIdentifiers();

        if (adIdentifiers == null || adIdentifiers.isEmpty()) {
            mAdsHaveBeenLoaded = true;
            notifyOfAdDownloadFinished();
            return;
        }

        mAdsHaveBeenLoaded = false;

        mAdLoader = new AdLoader(mAdManager);

        mAdLoader.setListener(new AdLoader.Listener() {
            @Override
            public void onAdLoadFailed(final AdLoader loader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }

                        // mAdLoader is set to null on cancel or failure, so callbacks from a
                        // detached loader are ignored.
                        if (mAdLoader != loader) {
                            return;
                        }

                        didEndLoadingAd(identifier, false);
                    }
                });
            }

            @Override
            public void onDownloadProgress(final AdLoader loader, final long totalDownloadedBytes, final long totalExpectedBytes) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }

                        if (mAdLoader != loader) {
                            return;
                        }

                        // 512 of 2048 bytes logs ", 25%". A total of 0 or less omits the
                        // percentage, which avoids dividing by zero.
                        String logProgressString = totalExpectedBytes > 0 ? ", " + (totalDownloadedBytes*100/totalExpectedBytes) + "%" : "";
                        Log.debug("onDownloadProgress " + totalDownloadedBytes + "/" + totalExpectedBytes + logProgressString);

                        notifyOfAdDownloadProgress(totalDownloadedBytes, totalExpectedBytes);
                    }
                });
            }

            @Override
            public void onFinished(final AdLoader loader, final boolean anyAdFailedToLoad) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }

                        if (mAdLoader != loader) {
                            return;
                        }

                        Log.info("onFinished AdLoader");
                        // Only from this point can isDone hold for an issue with ads. Readiness
                        // and completion are checked again because loaded or failed ads may
                        // already have settled the pages.
                        mAdsHaveBeenLoaded = true;

                        notifyOfAdDownloadFinished();
                        checkIsIssueReadyToBeOpened();
                        checkForFinish();
                    }
                });
            }

            @Override
            public void onAdLoaded(final AdLoader loader, final String identifier) {
                mInternalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mCancelled || mDone) {
                            return;
                        }

                        if (mAdLoader != loader) {
                            return;
                        }

                        didEndLoadingAd(identifier, true);
                    }
                });
            }
        });

        try {
            // If preparing the container fails, the failure is posted and no ads are queued.
            // mAdsHaveBeenLoaded stays false, so isDone cannot hold afterwards.
            mAdLoader.prepareForLoadingAds(mAdsContainerDir);
        } catch (Exception e) {
            notifyFailedWithError(e);
            return;
        }

        for (String identifier : adIdentifiers) {
            // Each identifier needs ad info in the issue; its URL and byte size are queued.
            AdInfo adInfo = mIssue.getAdInfo(identifier);
            mAdLoader.queueAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize());
        }

        // Starting is posted to the handler thread. The null check skips it when the loader was
        // already detached.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdLoader == null) {
                    return;
                }

                mAdLoader.startLoading();
            }
        });
    }

    /**
     * Shared by cancel and failure. It detaches the ad loader on the executor so that the identity
     * check in its callbacks fails, then removes the listener and cancels the loader on the
     * handler thread. Finally it cancels every tracked operation and clears the list.
     */
    private void cancelOperationsAndAdLoading() {

        if (mAdLoader != null) {
            final AdLoader adLoader = mAdLoader;
            mAdLoader = null;

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    adLoader.setListener(null);
                    adLoader.cancel();
                }
            });
        }

        if (mOperations != null && !mOperations.isEmpty()) {
            for (Operation operation : mOperations) {
                operation.cancel();
            }

            mOperations.clear();
        }
    }

    /**
     * Like every notify method, it posts to the handler and checks shouldNotNotify at delivery
     * time. A failure is still delivered after mDone is set, since only cancel and a missing
     * listener suppress it.
     */
    private void notifyFailedWithError(final Exception e) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueProcessorFailure(IssueProcessor.this, e);
            }
        });
    }

    private void notifyOfAdDownloadFinished() {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueProcessorAdDownloadFinish(IssueProcessor.this);
            }
        });
    }

    /**
     * Progress runs from 0 to 1: settled required orientations over the required total, or 1.0 at
     * finish.
     */
    private void notifyOfProgress(final float progress) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueProcessorProcessingProgress(IssueProcessor.this, progress);
            }
        });
    }

    private void notifyOfAdDownloadProgress(final long downloadedBytes, final long totalBytes) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueProcessorAdDownloadProgress(IssueProcessor.this, downloadedBytes, totalBytes);
            }
        });
    }

    private void notifyIssueIsReadyToBeOpened(final Issue issue) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueReadyToBeOpened(IssueProcessor.this, issue);
            }
        });
    }

    private void notifyDidSucceed(final Issue issue, final byte[] jsonData, final boolean anyAdFailedToLoad) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotNotify()) {
                    return;
                }

                mListener.onIssueProcessorSuccess(IssueProcessor.this, issue, jsonData, anyAdFailedToLoad);
            }
        });
    }

    /**
     * Snapshots the issue as JSON and replaces the partial file through AtomicFile, so an
     * interrupted write leaves the previous contents recoverable. JSON and IO errors are only
     * logged and processing continues.
     */
    private void writePartialJSONToDisk() {
        Assertions.assertNotMainThread();

        JSONObject jsonObject = null;

        try {
            jsonObject = mIssue.jsonRepresentation();
        } catch (JSONException e) {
            Log.error(e);
            return;
        }

        byte[] jsonData = jsonObject.toString().getBytes();
        AtomicFile atomicFile = new AtomicFile(mPartialIssueJSONPath);
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = atomicFile.startWrite();
            fileOutputStream.write(jsonData);
            atomicFile.finishWrite(fileOutputStream);
        } catch (IOException e) {
            Log.error(e);
            IOUtils.failSilently(atomicFile, fileOutputStream);
        }
    }

    /**
     * Works in two passes. First, each link orientation whose content-data file has arrived gets
     * its content data loaded and leaves the link list, even when loading returned null. Second,
     * each waiting orientation whose inputs are ready leaves the waiting list. Unless it is
     * already complete, it gets an operation that goes to the rule engine and to mOperations.
     */
    private void startProcessablePageOrientations() {
        Assertions.assertNotMainThread();

        if (mIssue.getIssueBasePath() == null) {
            // A null base path would make every relative file lookup meaningless, so it throws
            // instead.
            throw new IllegalStateException("Issue base path is null");
        }

        if (mWaitingLinkPageOrientations.size() > 0) {
            for (int i = 0; i < mWaitingLinkPageOrientations.size(); i++) {
                PageOrientation pageOrientation = mWaitingLinkPageOrientations.get(i);

                String contentDataPath = pageOrientation.getPageFileReference().getContentDataPath();
                if (mFilesReadyForProcessing.contains(contentDataPath)) {

                    File contentDataFile = new File(mIssue.getIssueBasePath(), contentDataPath);
                    ContentData contentData = new ContentDataLoader().loadContentData(contentDataFile);
                    if (contentData != null) {
                        pageOrientation.setContentData(contentData);
                    }

                    // Elements after i shift down on removal, so i-- makes the next one be
                    // examined at the same index.
                    mWaitingLinkPageOrientations.remove(i);
                    i--;
                }
            }
        }

        for (int i = 0; i < mWaitingPageOrientations.size(); i++) {
            PageOrientation pageOrientation = mWaitingPageOrientations.get(i);

            boolean isDone = true;

            // An ad page is ready once its ad is loaded. Orientations of a failed ad were already
            // moved out of this list by didEndLoadingAd.
            if (pageOrientation.getPage().getAdID() != null) {
                if (!pageOrientation.getPage().isAdLoaded()) {
                    isDone = false;
                }

            } else {
                // UNKNOWN types are never ready, so they stay waiting; allFilesAdded then fails
                // the issue if the page is not an ad.
                if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.UNKNOWN) {
                    continue;
                }

                // A VP9 orientation needs its MDF, bitmap-store and text-store files, plus a
                // loaded common bitmap manager.
                if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.VP9) {
                    String mdfPath = pageOrientation.getPageFileReference().getMdfPath();
                    String bitmapStorePath = pageOrientation.getPageFileReference().getBitmapStorePath();
                    String textStorePath = pageOrientation.getPageFileReference().getTextStorePath();

                    Assertions.assertTrue(mCommonBitmapManagerInfoLoadListener != null);
                    isDone = mFilesReadyForProcessing.contains(mdfPath) &&
                            mFilesReadyForProcessing.contains(bitmapStorePath) &&
                            mFilesReadyForProcessing.contains(textStorePath) &&
                            mCommonBitmapManagerInfoLoadListener.isCommonBitmapManagerLoaded();
                    // Marked for every VP9 orientation examined here, whether or not its files are
                    // ready yet.
                    pageOrientation.setLargeImageProcessed(true);

                } else {
                    String filePath = pageOrientation.getPageFileReference().getFilePath();
                    isDone = mFilesReadyForProcessing.contains(filePath);
                    pageOrientation.setLargeImageProcessed(true);
                }
            }

            if (!isDone) {
                continue;
            }

            mWaitingPageOrientations.remove(i);
            i--;

            // An orientation that is already complete leaves the list without a new operation.
            if (pageOrientation.isLargeImageProcessed() && pageOrientation.areThumbnailsProcessed()) {
                continue;
            }

            PageOrientationProcessOperation operation = new PageOrientationProcessOperation(pageOrientation);
            operation.setListener(this);

            // The rule engine runs the operation, and its outcome returns through the
            // Operation.Listener methods.
            mRuleEngine.addOperation(operation);

            mOperations.add(operation);
        }
    }

    /**
     * On success, failed orientations of this ad whose thumbnails are unprocessed go back to
     * waiting, and their processed count is undone. Waiting pages with this ad ID are then marked
     * loaded. On failure, every waiting orientation of this ad moves to the failed set and counts
     * as processed. Either way, ready work is then started and readiness and completion are
     * checked.
     */
    private void didEndLoadingAd(String identifier, boolean sucess) {
        Assertions.assertNotMainThread();

        if (sucess) {
            // Check if we have any previously failed ads to complete, which may have
            // become available due to this new ad having loaded.
            for (final PageOrientation pageOrientation : (HashSet<PageOrientation>) mFailedAdPageOrientations.clone()) {
                // Only orientations with a non-null ad ID ever enter the failed set, so equals
                // needs no null check here.
                boolean identifierMatches = pageOrientation.getPage().getAdID().equals(identifier);

                if (!identifierMatches || pageOrientation.areThumbnailsProcessed()) {
                    continue;
                }

                Assertions.assertTrue(!mWaitingPageOrientations.contains(pageOrientation));
                Assertions.assertTrue(mFailedAdPageOrientations.contains(pageOrientation));

                mWaitingPageOrientations.add(pageOrientation);
                mFailedAdPageOrientations.remove(pageOrientation);
                // We're readding it, so we need to decrement this value so the progress calculation isn't thrown off.
                mTotalProcessedPageOrientations--;
            }

            for (PageOrientation pageOrientation : mWaitingPageOrientations) {
                boolean shouldSetAsLoaded = (pageOrientation.getPage().getAdID() != null &&
                        pageOrientation.getPage().getAdID().equals(identifier) &&
                        !pageOrientation.getPage().isAdLoaded());

                if (!shouldSetAsLoaded) {
                    continue;
                }

                pageOrientation.getPage().setAdLoaded(true);
            }

        } else {
            // A copy is iterated because matching entries are removed from the waiting list inside
            // the loop.
            for (final PageOrientation pageOrientation : (ArrayList<PageOrientation>) mWaitingPageOrientations.clone()) {
                boolean identifierMatches = (pageOrientation.getPage().getAdID() != null &&
                        pageOrientation.getPage().getAdID().equals(identifier));

                if (!identifierMatches) {
                    continue;
                }

                Assertions.assertTrue(mWaitingPageOrientations.contains(pageOrientation));
                Assertions.assertTrue(!mFailedAdPageOrientations.contains(pageOrientation));

                mFailedAdPageOrientations.add(pageOrientation);

                mWaitingPageOrientations.remove(pageOrientation);
                // With 6 of 10 processed, an ad failing for two orientations makes it 8. The count
                // can still reach the total, and a later successful load of that ad subtracts
                // again.
                mTotalProcessedPageOrientations++;
            }
        }

        startProcessablePageOrientations();
        checkIsIssueReadyToBeOpened();
        checkForFinish();
    }

    /**
     * Registers every regular file under mIssueBasePath by its relative path; base/pages/p1.jpg
     * becomes pages/p1.jpg, joined with File.separator.
     */
    private void readFilesAlreadyOnDisk() {
        readFilesAlreadyOnDiskInternal(mIssueBasePath, "");
    }

    private void readFilesAlreadyOnDiskInternal(File directory, String pathPrefix) {
        if (Log.isDebug()) {
            Log.debug("readFilesAlreadyOnDiskInternal, directory: " + directory + ", path: " + pathPrefix);
        }

        File[] files = directory.listFiles();

        // listFiles returns null for a missing or unreadable directory; that is treated as having
        // no files.
        if (files == null) {
            return;
        }

        for (File file : files) {
            String relativePath;

            if (pathPrefix.length() > 0) {
                relativePath = pathPrefix + File.separator + file.getName();
            } else {
                relativePath = file.getName();
            }

            if (file.isDirectory()) {
                readFilesAlreadyOnDiskInternal(file, relativePath);
                continue;
            }

            if (file.isFile()) {
                mFilesReadyForProcessing.add(relativePath);
            }
        }
    }

    /**
     * Events are dropped after cancel or while no listener is set; completion alone does not
     * suppress them.
     */
    private boolean shouldNotNotify() {
        return mCancelled || mListener == null;
    }
}
