/*
 * Loads a batch of ad packages into one container directory through AdManager and turns the per-ad
 * events into combined callbacks. Calls go in order: prepareForLoadingAds sets the directory,
 * queueAd adds each ad, then setListener, then startLoading. startLoading registers a
 * PersistentListener with AdManager and asks it to load every ad not already on disk. AdManager
 * events move each AdState through its State values, and once every ad is LOADED or FAILED the
 * listener gets a final progress report and onFinished. cancel and invalidate both detach from
 * AdManager; only cancel also deletes ads still in progress.
 */
package fi.selbenix.maggio.reader.loading;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class AdLoader {
    public final AdManager mAdManager;
    public File mContainerDir;
    public Listener mListener;
    /**
     * Registered in startLoading and removed by cancel or invalidate; null while not attached.
     */
    public AdManager.PersistentListener mPersistentListener;
    /**
     * Set by startLoading and cleared by cancel; while it is set, queueAd and a second
     * startLoading throw.
     */
    public boolean mIsLoading;
    public boolean mCancelled;

    /**
     * Per-ad progress keyed by ad identifier; queueAd fills it and the persistent listener's
     * callbacks update it.
     */
    public final HashMap<String, AdState> mAdStates = new HashMap<>();

    public AdLoader(@NonNull AdManager adManager) {
        mAdManager = adManager;
    }

    // Inner helpers

    private boolean isAllDone() {
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() != AdState.State.LOADED && adState.getState() != AdState.State.FAILED)
                ;
        }
        // An empty map counts as done, so startLoading with nothing queued reports 0 of 0 bytes
        // and onFinished(false) at once.
        for (AdState adState : mAdStates.values()) {
            AdState.State state = adState.getState();
            if (state != AdState.State.LOADED && state != AdState.State.FAILED) {
                return false;
            }
        }
        return true;
    }

    private void checkForCompletion() {
        // Does nothing until every ad is LOADED or FAILED; then it sends one last progress report
        // followed by onFinished.
        if (!isAllDone()) {
            return;
        }

        postOnDownloadProgress();
        postOnFinished();
    }

    private void postOnDownloadProgressIfAllAdStatesAreKnown() {
        // postOnDownloadProgress does not count UNKNOWN ads, so a report sent earlier would leave
        // their sizes out of the total.
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.UNKNOWN) {
                return;
            }
        }
        postOnDownloadProgress();
    }

    private void postOnAdLoaded(@NonNull final String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoaded(this, adIdentifier);
        }
    }

    private void postOnAdLoadFailed(@NonNull final String adIdentifier) {
        if (mListener != null) {
            mListener.onAdLoadFailed(this, adIdentifier);
        }
    }

    private void postOnDownloadProgress() {
        // Sums bytes over ads with a positive expected size. Failed ads count as fully loaded so
        // the totals can still meet, and UNKNOWN and LOCAL_COPYING ads add nothing. Example: one
        // ad downloading 300 of 1000 bytes, one failed ad of 500 and one loaded ad of size 0 give
        // 800 of 1500.
        long bytesAll = 0;
        long bytesLoaded = 0;

        for (AdState adState : mAdStates.values()) {
            switch (adState.getState()) {
                case DOWNLOADING:
                case LOADED:
                case WAITING_DOWNLOAD_START:
                    if (adState.getExpectedSize() <= 0) {
                        break;
                    }
                    bytesLoaded += adState.getDownloadedBytes();
                    bytesAll += adState.getExpectedSize();
                    break;
                case FAILED:
                    if (adState.getExpectedSize() <= 0) {
                        break;
                    }
                    bytesLoaded += adState.getExpectedSize();
                    bytesAll += adState.getExpectedSize();
                    break;
            }
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, bytesLoaded, bytesAll);
        }
    }

    private void postOnFinished() {
        boolean failed = false;
        // failed is true when at least one ad ended FAILED, even if the others loaded.
        for (AdState adState : mAdStates.values()) {
            if (adState.getState() == AdState.State.FAILED) {
                failed = true;
                break;
            }
        }
        if (mListener != null) {
            mListener.onFinished(this, failed);
        }
    }

    // Public interface

    public void cancel() {
        Assertions.assertMainThread();

        // The listener is cleared and the persistent listener removed before any ad is deleted, so
        // no callbacks reach the old listener once this returns.
        mIsLoading = false;
        mCancelled = true;
        mListener = null;
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;

        // Delete ads that are still loading
        for (Iterator<AdState> iterator = mAdStates.values().iterator(); iterator.hasNext(); ) {
            AdState adState = iterator.next();
            if (mAdManager.isLoadingAd(adState.getIdentifier(), mContainerDir)) {
                mAdManager.deleteAd(adState.getIdentifier(), mContainerDir);
            }
        }
    }

    public void invalidate() {    // like cancel(), but does not delete ads that are loading
        // After this, events from AdManager no longer reach this loader.
        mCancelled = true;
        mListener = null;
        mAdManager.removePersistentListener(mPersistentListener);
        mPersistentListener = null;
    }

    public void prepareForLoadingAds(@NonNull File containerDir) {
        // The runtime null check backs the @NonNull annotation, which the annotation alone does
        // not enforce.
        if (containerDir == null) {
            throw new IllegalArgumentException("containerDir must not be null");
        }
        if (!containerDir.exists()) {
            throw new IllegalArgumentException("containerDir must exist");
        }
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        // This must run before any queueAd: once an ad is queued, a second call throws.
        if (mAdStates.size() > 0) {
            throw new IllegalStateException("Loading already prepared");
        }

        mContainerDir = containerDir;
    }

    /**
     * sizeInBytes may be 0 or negative when unknown; such an ad stays out of the progress totals
     * until onDownloadProgress supplies a size. Each identifier may be queued once, and only
     * before startLoading.
     */
    public void queueAd(@NonNull String adIdentifier, URL packageUrl, long sizeInBytes) {
        if (mIsLoading) {
            throw new IllegalStateException("Is already loading, can't add ads");
        }
        if (mAdStates.get(adIdentifier) != null) {
            throw new IllegalStateException("Already queued ad with identifier");
        }

        AdState adState = new AdState();
        adState.setIdentifier(adIdentifier);
        adState.setPackageURL(packageUrl);
        adState.setDownloadedBytes(0);
        adState.setExpectedSize(sizeInBytes);
        // UNKNOWN lasts until AdManager reports the load start, or until startLoading finds the ad
        // already on disk.
        adState.setState(AdState.State.UNKNOWN);
        mAdStates.put(adIdentifier, adState);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startLoading() {
        Assertions.assertMainThread();

        if (mIsLoading) {
            throw new IllegalStateException("Is already loading");
        }
        // A listener is required because completion may be reported within this call when every ad
        // is already loaded.
        if (mListener == null) {
            throw new IllegalStateException("Listener must not be null");
        }
        mIsLoading = true;

        // Each callback drops events whose directory differs from mContainerDir or whose
        // identifier was not queued, so only this loader's ads change state.
        mPersistentListener = new AdManager.PersistentListener() {
            @Override
            public void onLoadStarted(@NonNull String adIdentifier, @NonNull File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(adIdentifier) == null) {
                    return;
                }
                AdState adState = mAdStates.get(adIdentifier);
                Log.info("onLoadStarted " + adIdentifier + ", expected size " + (adState.getExpectedSize() / 1024) + " kB");
                adState.setState(AdState.State.WAITING_DOWNLOAD_START);
            }

            @Override
            public void onDownloadStarted(@NonNull String adIdentifier, @NonNull File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(adIdentifier) == null) {
                    return;
                }
                Log.debug("onDownloadStarted " + adIdentifier);
                mAdStates.get(adIdentifier).setState(AdState.State.DOWNLOADING);
            }

            @Override
            public void onDownloadProgress(@NonNull String adIdentifier, @NonNull File containerDir, long totalBytesRead, long totalBytesExpectedToRead) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(adIdentifier) == null) {
                    return;
                }
                Log.debug("onDownloadProgress " + adIdentifier + ": " + totalBytesRead + "/" + totalBytesExpectedToRead);
                AdState adState = mAdStates.get(adIdentifier);
                adState.setDownloadedBytes(totalBytesRead);

                // A queued size of 0 or less is replaced by the size AdManager reports. Example:
                // an ad queued with 0 that reports 200 of 800 gets an expected size of 800 and now
                // adds 200 of 800 to the totals.
                if (totalBytesExpectedToRead > 0 && adState.getExpectedSize() <= 0) {
                    adState.setExpectedSize(totalBytesExpectedToRead);
                }

                postOnDownloadProgressIfAllAdStatesAreKnown();
            }

            @Override
            public void onLocalCopyStarted(@NonNull String identifier, @NonNull File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(identifier) == null) {
                    return;
                }
                Log.debug("onLocalCopyStarted " + identifier);
                mAdStates.get(identifier).setState(AdState.State.LOCAL_COPYING);
            }

            @Override
            public void onLoaded(@NonNull String adIdentifier, @NonNull File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(adIdentifier) == null) {
                    return;
                }
                Log.info("onLoaded " + adIdentifier);
                AdState adState = mAdStates.get(adIdentifier);
                adState.setState(AdState.State.LOADED);
                // Downloaded bytes are raised to the full size so a loaded ad counts as complete
                // in the progress totals.
                if (adState.getExpectedSize() > 0) {
                    adState.setDownloadedBytes(adState.getExpectedSize());
                }

                postOnAdLoaded(adIdentifier);
                checkForCompletion();
            }

            @Override
            public void onLoadFailed(@NonNull String adIdentifier, @NonNull File containerDir) {
                if (!mContainerDir.equals(containerDir) || mAdStates.get(adIdentifier) == null) {
                    return;
                }
                Log.warn("onLoadFailed " + adIdentifier);
                mAdStates.get(adIdentifier).setState(AdState.State.FAILED);

                postOnAdLoadFailed(adIdentifier);
                checkForCompletion();
            }
        };
        // Registering before the load loop lets events that AdManager sends while loadAd runs
        // reach this loader.
        mAdManager.addPersistentListener(mPersistentListener);

        for (AdState adState : mAdStates.values()) {
            // The size is narrowed to int for loadAd below; larger values are only logged here,
            // and loading goes on.
            if (adState.getExpectedSize() > Integer.MAX_VALUE) {
                Log.error("Ad size is larger than Integer.MAX_VALUE, ad '" + adState + "'.");
            }
            // Ads already in the directory are marked LOADED at once and reported, without asking
            // AdManager to fetch them.
            if (mAdManager.hasLoadedAd(adState.getIdentifier(), mContainerDir)) {
                adState.setState(AdState.State.LOADED);
                if (adState.getExpectedSize() > 0) {
                    adState.setDownloadedBytes(adState.getExpectedSize());
                }
                postOnAdLoaded(adState.getIdentifier());
            } else {
                mAdManager.loadAd(adState.getIdentifier(), adState.getPackageURL(), (int) adState.getExpectedSize(), mContainerDir);
            }
        }

        // Covers the case where every ad was already on disk, when no AdManager event would
        // trigger completion.
        checkForCompletion();
    }

    // Inner interfaces / classes

    public static class AdState {
        public String mIdentifier;
        public URL mPackageURL;
        public long mExpectedSize;
        public long mDownloadedBytes;
        public State mState;

        public String getIdentifier() {
            return mIdentifier;
        }

        public void setIdentifier(String identifier) {
            mIdentifier = identifier;
        }

        public URL getPackageURL() {
            return mPackageURL;
        }

        public void setPackageURL(URL packageURL) {
            mPackageURL = packageURL;
        }

        public long getExpectedSize() {
            return mExpectedSize;
        }

        public void setExpectedSize(long expectedSize) {
            mExpectedSize = expectedSize;
        }

        public long getDownloadedBytes() {
            return mDownloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            mDownloadedBytes = downloadedBytes;
        }

        public State getState() {
            return mState;
        }

        public void setState(State state) {
            mState = state;
        }

        @Override
        public String toString() {
            // Uses Object's identity hash, so two records with equal fields still print
            // differently.
            return "AdInfo@" + Integer.toHexString(super.hashCode()) + "{ " +
                    "identifier='" + mIdentifier + '\'' +
                    ", url='" + mPackageURL + '\'' +
                    ", size=" + mExpectedSize +
                    ", state=" + mState +
                    " }";
        }

        /**
         * queueAd sets UNKNOWN; LOCAL_COPYING, WAITING_DOWNLOAD_START and DOWNLOADING are set by
         * the matching AdManager events; LOADED and FAILED are the end states that isAllDone waits
         * for.
         */
        public enum State {
            UNKNOWN,
            LOCAL_COPYING,
            WAITING_DOWNLOAD_START,
            DOWNLOADING,
            LOADED,
            FAILED
        }
    }

    /**
     * onDownloadProgress carries the byte sums over all ads, and onFinished comes when every ad is
     * LOADED or FAILED, with failed true if any ad failed.
     */
    public interface Listener {
        void onAdLoaded(@NonNull AdLoader adLoader, @NonNull String adIdentifier);
        void onAdLoadFailed(@NonNull AdLoader adLoader, @NonNull String adIdentifier);
        void onDownloadProgress(@NonNull AdLoader adLoader, long totalBytesRead, long totalBytesExpectedToRead);
        void onFinished(@NonNull AdLoader adLoader, boolean failed);
    }
}
