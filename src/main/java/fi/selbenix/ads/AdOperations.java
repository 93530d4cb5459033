package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertNotMainThread;
import static fi.selbenix.common.Helpers.copyDirectory;
import static fi.selbenix.common.Helpers.deleteDirectory;

/**
 * Coordinates ad downloads, local copies and deletions. Ad state changes and listener callbacks
 * happen on the main thread, while all disk work runs one task at a time on a single background
 * handler thread.
 */
public class AdOperations {
    // Allow one thread to work on ad files at a time, without blocking the main thread.
    public final Handler mBackgroundThreadHandler;
    public final Handler mMainThreadHandler;
    /**
     * Ads whose URL matches one still downloading. Each finished download, copy or unzip takes the
     * first entry and reloads it, so they are handled one per completion, in arrival order.
     */
    public final List<Ad> mDeferredCopyAds = new ArrayList<>();
    public final AdManager mAdManager;
    public final IUrlDownloadQueue mDownloadQueue;
    public final AdStates mAdStates;

    // This is used for preventing concurrent writes to the same container.
    public volatile File mBlockingContainerDir;

    /**
     * The background thread is started here and never quit, so each instance keeps one thread
     * alive.
     */
    public AdOperations(@NonNull AdManager adManager, @NonNull AdStates adStates,
            @NonNull IUrlDownloadQueue downloadQueue) {
        mAdManager = adManager;
        HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.adoperations");
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        // Lowering the priority from the thread itself means the first queued task runs before any
        // disk work.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            }
        });
        mAdStates = adStates;
        mDownloadQueue = downloadQueue;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Unzips the downloaded package off the main thread, then reports the result and state change
     * back on the main thread.
     */
    private void adDownloaded(@NonNull final Ad ad, @NonNull final URLDownload download) {
        // Only one thread can work with disk data at any given time, so use a queue for ad unzipping operations.
        Log.debug("Downloaded file with length: " + download.getReceivedTotalLength());
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File zipFile = download.getDestinationFile();
                // Returning here posts no callback, so the ad stays DOWNLOADING and the deferred
                // queue is not advanced.
                if (zipFile == null) {
                    Log.error("Destination file is null!");
                    return;
                }
                final boolean unzipSucceeded = unzipAd(zipFile, ad);

                // Run this from the main thread to ensure concurrency safety for ad states and prevent race conditions.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A deletion or replacement during the unzip wins, as in copyExistingAd.
                        if (adHasBeenDeleted(ad)) {
                            checkForDeferredAds();
                            return;
                        }
                        if (unzipSucceeded) {
                            mAdStates.setState(Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                        } else {
                            Log.error("Unzip failed for ad '" + ad + "'.");
                            mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
                            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    /**
     * An ad counts as deleted both when it has been removed from or replaced in the states map and
     * when it is only marked DELETED.
     */
    private boolean adHasBeenDeleted(@NonNull Ad ad) {
        Ad latestVersionOfAd = mAdStates.getAd(ad.getIdentifier(), ad.getContainerDir());
        return (latestVersionOfAd == null || latestVersionOfAd != ad
            || latestVersionOfAd.getState() == Ad.State.DELETED);
    }

    /**
     * @return true if the download was cancelled
     */
    private boolean cancelDownloadIfNeeded(@NonNull URLDownload urlDownload, @NonNull Ad ad) {
        // The ad may have been deleted very quickly after the start of download.
        if (adHasBeenDeleted(ad)) {
            Log.debug("Ad no longer exists.");
            urlDownload.cancel();
            return true;
        }
        return false;
    }

    /**
     * Takes at most one deferred ad per call. Its reload either starts a copy, defers it again or
     * downloads it.
     */
    private void checkForDeferredAds() {
        if (mDeferredCopyAds.size() == 0) {
            return;
        }
        Log.debug("Deferred ads exist.");
        Ad pendingAd = mDeferredCopyAds.remove(0);
        loadAd(pendingAd);
    }

    /**
     * Marks the source container as busy until the background copy ends, so deleteContainer waits
     * instead of dropping it while it is being read.
     */
    private void copyExistingAd(@NonNull final Ad existingAd, @NonNull final Ad newAd) {
        mBlockingContainerDir = existingAd.getContainerDir();
        Log.debug("Copying ad '" + existingAd.getIdentifier() + "' to '" + newAd.getIdentifier() + "'...");
        mAdStates.setState(Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir());
        mAdManager.postOnLocalCopyStarted(newAd.getIdentifier(), newAd.getContainerDir());

        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mBlockingContainerDir = existingAd.getContainerDir();
                final boolean copySucceeded = performAdCopy(existingAd, newAd);
                // Cleared before the result is posted, so a waiting deleteContainer can go on even
                // if the main-thread result has not run yet.
                mBlockingContainerDir = null;

                // Run this from the main thread to ensure concurrency safety for ad states and prevent race conditions.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A deletion during the copy wins. No loaded or failed callback is sent,
                        // but the queue still advances.
                        if (adHasBeenDeleted(newAd)) {
                            checkForDeferredAds();
                            return;
                        }

                        if (copySucceeded) {
                            mAdStates.setState(Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoaded(newAd.getIdentifier(), newAd.getContainerDir());
                        } else {
                            Log.error("Local copy failed for ad '" + newAd + "'.");
                            // A failed copy goes back to NEW rather than being removed, so the
                            // next loadAd for it can start a download.
                            mAdStates.setState(Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir());
                            mAdManager.postOnLoadFailed(newAd.getIdentifier(), newAd.getContainerDir());
                        }
                        checkForDeferredAds();
                    }
                });
            }
        });
    }

    @NonNull
    private Ad createNewAd(@NonNull String identifier, @NonNull URL url, long byteSize, @NonNull File containerDir) {
        Ad ad = new Ad(identifier, url, containerDir, mAdManager);
        ad.setByteSize(byteSize);
        mAdStates.add(ad);
        return ad;
    }

    /**
     * Moves the ad to DOWNLOADING before any check, so a failure to create the temp directory
     * leaves it in that state after reporting failure.
     */
    private void downloadAd(@NonNull final Ad ad) {
        mAdStates.setState(Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir());

        // Ensure that the temp directory exists.
        File tempDir = ad.getTempDir();
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            Log.error("Could not create temp directory: " + tempDir.getAbsolutePath());
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        // The package is named after the identifier inside the temp directory, so loads of
        // different identifiers do not share a file.
        File destinationFile = new File(ad.getTempDir(), ad.getIdentifier() + ".zip");

        URLDownload urlDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(ad.getRemoteURL(),
            destinationFile);
        urlDownload.setListener(new URLDownload.Listener() {
            // Discard possibly stale callbacks to ensure that onCompletion(...) is handled only
            // once.
            public boolean mDownloadCompleted = false;

            @Override
            public void onCompletion(@NonNull URLDownload urlDownload, boolean successful, @Nullable Exception exception) {
                if (mDownloadCompleted) {
                    return;
                }
                mDownloadCompleted = true;
                onAdDownloadCompletion(urlDownload, successful, ad);
            }

            @Override
            public void onDownloadProgress(@NonNull URLDownload urlDownload) {
                onAdDownloadProgress(urlDownload, ad);
            }

            @Override
            public void onStart(@NonNull URLDownload urlDownload) {
                onAdDownloadStart(urlDownload, ad);
            }
        });
        mDownloadQueue.queueDownload(urlDownload);
    }

    /**
     * Runs on the main thread. The package of a deleted ad is discarded, and the ad is reported as
     * failed even if the transfer itself succeeded.
     */
    private void onAdDownloadCompletion(@NonNull URLDownload urlDownload, boolean successful, @NonNull Ad ad) {
        assertMainThread();
        boolean hadBeenDeleted = adHasBeenDeleted(ad);
        if (hadBeenDeleted) {
            Log.debug("Ad no longer exists.");
            File destinationFile = urlDownload.getDestinationFile();
            if (destinationFile == null || !destinationFile.delete()) {
                Log.warn("Could not delete ad package.");
            }
        }

        // A byte size of zero or less means unknown, so the length is only checked against a known
        // size. For example, an expected 5000 with 4999 received is a failure.
        boolean byteSizeMatches = (ad.getByteSize() <= 0 ||
            urlDownload.getReceivedTotalLength() == ad.getByteSize());
        // 206 is accepted along with 200 because a partial-content response still delivers the
        // requested body.
        boolean statusCodeMatches = (urlDownload.getHttpStatusCode() == 200 ||
            urlDownload.getHttpStatusCode() == 206);
        boolean downloadSucceeded = (successful && statusCodeMatches && byteSizeMatches);

        if (downloadSucceeded && !hadBeenDeleted) {
            adDownloaded(ad, urlDownload);
        } else {
            Log.error("Download from URL '" + urlDownload.getURL() + "' failed for ad '" + ad + "'.");
            // A deleted or replaced ad is already marked DELETED; removing by identifier here would
            // mark the replacing ad DELETED too.
            if (!hadBeenDeleted) {
                mAdStates.removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            checkForDeferredAds();
        }
    }

    /**
     * Checks for deletion on every progress tick so a deleted ad stops downloading early.
     */
    private void onAdDownloadProgress(@NonNull URLDownload urlDownload, @NonNull Ad ad) {
        assertMainThread();
        if (cancelDownloadIfNeeded(urlDownload, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }

        long totalDownloadSize;
        long byteSize = ad.getByteSize();
        // The byte size declared by the caller wins over the server's content length. If neither
        // is positive, -1 is passed to mean unknown total.
        if (byteSize > 0) {
            totalDownloadSize = byteSize;
        } else {
            totalDownloadSize = urlDownload.getExpectedTotalContentLength();
        }
        if (totalDownloadSize <= 0) {
            totalDownloadSize = -1;
        }
        mAdManager.postOnDownloadProgress(ad.getIdentifier(), ad.getContainerDir(),
            urlDownload.getReceivedTotalLength(), totalDownloadSize);
    }

    private void onAdDownloadStart(@NonNull URLDownload urlDownload, @NonNull Ad ad) {
        assertMainThread();
        if (cancelDownloadIfNeeded(urlDownload, ad)) {
            mAdManager.postOnLoadFailed(ad.getIdentifier(), ad.getContainerDir());
            return;
        }
        mAdManager.postOnDownloadStarted(ad.getIdentifier(), ad.getContainerDir());
    }

    /**
     * Runs only off the main thread. A partial target left by a failed copy is removed so it
     * cannot later look like a complete ad.
     */
    public static boolean performAdCopy(@NonNull Ad existingAd, @NonNull Ad newAd) {
        assertNotMainThread();
        boolean copySucceeded = copyDirectory(existingAd.getDir(), newAd.getDir());
        if (!copySucceeded) {
            Log.error("Error while copying '" + existingAd.getDir().getPath() + "' to '" + newAd.getDir().getPath()
                    + "', deleting target.");
            if (!deleteDirectory(newAd.getDir())) {
                Log.error("Could not delete '" + newAd.getDir().getPath() + "'.");
            }
        }
        return copySucceeded;
    }

    /**
     * The state is dropped at once on the main thread, while the files are removed later in the
     * background queue, after any disk task already queued.
     */
    private void performDeleteAd(@NonNull final String identifier, @NonNull final File containerDir) {
        Log.debug("Deleting ad '" + identifier + "' from container: " + containerDir.getPath());
        mAdStates.removeAd(identifier, containerDir);
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                File adLocation = new File(containerDir, identifier);
                if (!adLocation.exists()) {
                    Log.warn("No ad with identifier '" + identifier + "' found in container: "
                            + containerDir.getPath());
                    return;
                }
                if (deleteDirectory(adLocation)) {
                    Log.debug("Ad '" + identifier + "' deleted.");
                } else {
                    Log.error("Could not delete " + adLocation.getPath());
                }
            }
        });
    }

    /**
     * Extracts into the temp directory first and moves the result into the container with one
     * rename at the end, so the container never holds a half-extracted ad.
     */
    private boolean unzipAd(@NonNull File zipFile, @NonNull Ad ad) {
        assertNotMainThread();
        File unzippedAdDir = new File(ad.getTempDir(), ad.getIdentifier());
        if (!new Unzip().extract(zipFile, unzippedAdDir)) {
            Log.error("Unzipping of ad failed: " + zipFile);
            return false;
        }

        if (!zipFile.delete()) {
            Log.error("Could not delete file: " + zipFile.getName());
        }

        // A failed MRAID copy is only logged and does not fail the load.
        if (!mAdManager.copyMraid(ad.getIdentifier(), ad.getTempDir())) {
            Log.error("Could not copy MRAID to " + ad.getTempDir().getPath());
        }

        File finalAdLocation = new File(ad.getContainerDir(), ad.getIdentifier());
        // An older directory for the same identifier is replaced, because the rename would not
        // overwrite it.
        if (finalAdLocation.exists()) {
            Log.debug("Ad directory already exists, deleting.");
            if (!deleteDirectory(finalAdLocation)) {
                Log.error("Could not delete directory: " + finalAdLocation.getName());
            }
        }
        if (!finalAdLocation.getParentFile().exists()) {
            Log.debug(
                "trying to rename to dir where parent dir does not exist, creating: " + finalAdLocation.getParentFile());
            if (!finalAdLocation.getParentFile().mkdirs()) {
                Log.error("Could not create parent dir.");
                return false;
            }
        }

        // The rename fails if the temp and container directories are on different file systems.
        if (!unzippedAdDir.renameTo(finalAdLocation)) {
            Log.error("Could not move ad from temp to container, failed to rename directory: " + unzippedAdDir + " to: " + finalAdLocation);
            return false;
        }

        return true;
    }

    private void verifyAllAds() {
        Log.error("Ad state mismatch! Verifying all ad states. This has likely happened because a " +
                "container directory has been deleted without calling deleteContainer().");
        mAdStates.verifyAllAds();
    }

    /**
     * Busy-waits, checking every 100 ms, for as long as a copy reads from this container. An
     * interrupt is logged and the wait goes on.
     */
    private void waitUntilContainerIsFree(@NonNull File containerDir) {
        while (true) {
            // Read the field once, as the background thread may clear it at any time.
            File blockingContainerDir = mBlockingContainerDir;
            if (blockingContainerDir == null || !blockingContainerDir.equals(containerDir)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.error(e);
            }
        }
    }

    public void deleteAd(@NonNull final String identifier, @NonNull final File containerDir) {
        assertMainThread();
        performDeleteAd(identifier, containerDir);
    }

    /**
     * Waits until no copy operation is reading from the container, then removes it from the ad states.
     */
    public void deleteContainer(@NonNull final File containerDir) {
        // This blocks the calling thread, while removeContainer asserts the main thread, so a call
        // from the main thread during a copy blocks it until the copy ends.
        waitUntilContainerIsFree(containerDir);
        mAdStates.removeContainer(containerDir);
    }

    /**
     * Returns an ad if loaded (i.e. state == ad state of Ad.State.EXISTS), otherwise null.
     */
    public Ad getAd(@NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        Ad ad = mAdStates.getAd(identifier, containerDir);
        if (ad == null) {
            Log.debug("Ad does not exist.");
            return null;
        }
        if (ad.getState() != Ad.State.EXISTS) {
            Log.debug("Ad does not exist on disk yet or has been deleted.");
            return null;
        }
        // An EXISTS state whose directory is gone means the disk changed behind the states, so
        // every ad is re-checked.
        if (!ad.getDir().exists()) {
            verifyAllAds();
            return null;
        }
        return ad;
    }

    public boolean isLoadingAd(@NonNull String identifier, @NonNull File containerDir) {
        Ad.State state = mAdStates.getState(identifier, containerDir);
        boolean exists = (state != null);
        boolean loading = (state == Ad.State.DOWNLOADING || state == Ad.State.COPYING);
        return (exists && loading);
    }

    /**
     * loadAd
     * If an ad exists with a different identifier but the same URL and the ad has been downloaded
     * to disk, the ad will be copied on disk. It is recommended to use the same identifier for
     * identical ads to take maximum advantage of the copy ad feature.
     */
    public void loadAd(@NonNull String identifier, @NonNull URL url, long byteSize, @NonNull File containerDir) {
        assertMainThread();
        Log.debug("Requesting load for ad '" + identifier + "', url '" + url + "', containerDir '"
            + containerDir.getAbsolutePath() + "'.");

        Ad adWithMatchingUrl = mAdStates.getExistingAdWithUrlIgnoringDetails(url, identifier, containerDir);
        if (adWithMatchingUrl != null) {
            // If an ad with the same remote URL has already been downloaded, copy the existing ad
            // files instead of downloading those again. This can be done also if the existing ad
            // copy is in the same container directory as the copy would be made to.
            Ad newAd = createNewAd(identifier, url, byteSize, containerDir);
            if (adWithMatchingUrl.getState() == Ad.State.DOWNLOADING) {
                Log.debug("Ad is still downloading, deferring copy.");
                mDeferredCopyAds.add(newAd);
            } else {
                // Copy the existing ad to the correct place on disk.
                copyExistingAd(adWithMatchingUrl, newAd);
            }
        } else {
            // There is no ad on disk with the same remote URL. However, there may be an ad with the same identifier
            // but a different URL. In that case, delete the existing ad.
            Ad ad = mAdStates.getAd(identifier, containerDir);
            if (ad == null) {
                ad = createNewAd(identifier, url, byteSize, containerDir);
            } else if (!ad.getRemoteURL().equals(url)) {
                Log.debug("URL for ad '" + identifier + "' has changed, deleting and re-downloading.");
                // The old entry is marked DELETED before a new Ad object replaces it in the map,
                // so callbacks still holding the old object see it as deleted.
                performDeleteAd(identifier, containerDir);
                ad = createNewAd(identifier, url, byteSize, containerDir);
            }

            mAdManager.postOnLoadStarted(ad.getIdentifier(), ad.getContainerDir());
            // A DOWNLOADING or COPYING ad only gets the load-started callback here. Its own
            // completion sends the loaded or failed callback.
            if (ad.isOrWillBeAvailableOnDisk()) {
                if (ad.getState() == Ad.State.EXISTS) {
                    if (ad.getDir().exists()) {
                        mAdManager.postOnLoaded(ad.getIdentifier(), ad.getContainerDir());
                    } else {
                        // The ad directory has gone missing; verify the states and download the ad again.
                        verifyAllAds();
                        downloadAd(ad);
                    }
                } else {
                    Log.debug("Ad is already downloading or copying.");
                }
            } else {
                downloadAd(ad);
            }
        }
    }

    private void loadAd(@NonNull Ad ad) {
        loadAd(ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir());
    }
}
