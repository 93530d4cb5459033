/*
 * Coordinates slot ads: it holds the current ad selector, feeds it persisted state, keeps the slot
 * ad container in line with the selector's ad list and answers per-slot ad requests. At
 * construction it installs a placeholder selector, then loads the stored selector and state. It
 * downloads a fresh selector when none is stored, or after the stored state is applied. Downloaded
 * selectors replace the current one and trigger the same state load and ad-list processing.
 * Downloads started by the list are tracked until the persistent load listener sees each load or
 * fail, and then onAllAdsComplete fires.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SlotAdManager implements SlotAdSelectorDownloaderListener {

    public interface Listener {
        void onAllAdsComplete();

        void onAdSelectorInjected();
        void onAdAvailable(@Nullable SlotAdFlight slotAdFlight, @Nullable String slot);
    }

    public final ReadWriteKeyValueStore mGlobalParameters;

    public final Listener mListener;

    @NonNull
    public final AdLoading mAdLoading;
    public final AdManagerInternal mAdManagerInternal;

    public final File mSlotAdContainer;
    public final ISlotAdSelectorDownloader mAdSelectorDownloader;
    public final SlotAdFiles mSlotAdFiles;

    @NonNull
    public ISlotAdSelector mSlotAdSelector;

    /**
     * Identifiers whose download was started by processAdList and has not yet reported loaded or
     * failed.
     */
    public final Set<String> mDownloadingSlotAds = new HashSet<>();

    /**
     * Set to true when a download starts, and set back to false only when the tracking set
     * empties.
     */
    public boolean mIsDownloadingAds;

    public SlotAdManager(SlotAdFiles slotAdFiles,
                  ISlotAdSelectorDownloader adSelectorDownloader,
                  final File slotAdContainer,
                  AdManagerInternal adManagerInternal,
                  AdLoading adLoading,
                  AdManagerListening adManagerListening,
                  ReadWriteKeyValueStore globalParameters,
                  Listener slotAdManagerListener) {
        mAdManagerInternal = adManagerInternal;
        mAdLoading = adLoading;

        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = slotAdManagerListener;
        mSlotAdFiles = slotAdFiles;

        // Need to have at least some kind of slotAdSelector in place
        mSlotAdSelector = new PreInitSlotAdSelector();

        mAdSelectorDownloader = adSelectorDownloader;
        // The listener must be set before loadAdSelector, which may call refresh; the downloader
        // throws on completion when no listener is set.
        mAdSelectorDownloader.setListener(this);

        addPersistentListener(mSlotAdContainer, adManagerListening);
        loadAdSelector();
    }

    public void refresh() {
        mAdSelectorDownloader.download();
    }

    public boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * Asks the selector for an ad and posts the result to the listener with pageId. When there is
     * no ad response, a null flight is posted only if pageId is non-null or the view is visible.
     */
    public void pageViewDidOccur(@NonNull String slot, @Nullable String pageId, boolean visible) {
        String jsonAdResponse = mSlotAdSelector.getAd(slot);
        if (jsonAdResponse != null) {
            SlotAdFlight slotAdFlight = processAdJson(jsonAdResponse, slot);
            postAdToListener(slotAdFlight, pageId, mListener);
        } else if (pageId != null || visible) {
            mListener.onAdAvailable(null, pageId);
        }
    }

    @Nullable
    public SlotAdFlight nextFlightForSlot(@NonNull final String slot) {
        SlotAdFlight slotAdFlight = null;
        String jsonAdResponse = mSlotAdSelector.getAd(slot);
        if (jsonAdResponse != null) {
            slotAdFlight = processAdJson(jsonAdResponse, slot);
        }
        return slotAdFlight;
    }

    /**
     * Records the display in the selector and persists its state. onAdDidNotDisplay records the
     * miss without saving.
     */
    public void onAdDidDisplay(@NonNull Ad ad, @NonNull String slot) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slot);
        saveState();
    }

    public void onAdDidNotDisplay(@NonNull Ad ad, @NonNull String slot) {
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slot);
    }

    // SlotAdSelectorDownloaderListener

    @Override
    public void onAdSelectorDownloaded(@NonNull String responseBody, String etag) {
        // Saved before parsing, so the stored body and etag change even when the new selector
        // fails to parse.
        mSlotAdFiles.saveAdSelector(responseBody, etag);

        SlotAdSelector adSelector = null;
        try {
            adSelector = new SlotAdSelector(responseBody, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }

        // On a parse failure the previous selector stays in use.
        if (adSelector != null) {
            // New adSelector downloaded, release the old one
            mSlotAdSelector.release();
            mSlotAdSelector = adSelector;
        }
        // Reapplies the saved state to the selector now in use and processes its ad list. Unlike
        // the startup path, no refresh follows.
        loadState(null);
    }

    // AdSelector, PRIVATE

    private void loadAdSelector() {
        // If a stored selector exists but fails to parse, the placeholder stays in use, yet state
        // loading and the follow-up refresh still run.
        mSlotAdFiles.loadAdSelector((adSelector, etag) -> {
            if (adSelector != null) {
                try {
                    mSlotAdSelector = new SlotAdSelector(adSelector, mGlobalParameters);
                } catch(Exception e) {
                    Log.error(e);
                }
                // The refresh runs only after the stored state has been applied and the ad list
                // processed.
                loadState(this::refresh);
                mAdSelectorDownloader.setEtag(etag);
            } else {
                refresh();
            }
        });
    }

    private void loadState(final Runnable callback) {
        // A null state leaves the selector's own state unchanged; the ad list is processed either
        // way.
        mSlotAdFiles.loadState(state -> {
            if (state != null) {
                mSlotAdSelector.setState(state);
            }
            String adList = mSlotAdSelector.getAdList();
            if (adList != null) {
                processAdList(adList);
            }
            if (callback != null) {
                callback.run();
            }
        });
    }

    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    // SlotAds

    private void addPersistentListener(final File slotAdContainer, AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoadFailed(@NonNull String identifier, @NonNull File adContainer) {
                // Events for other containers are ignored.
                if (slotAdContainer.equals(adContainer)) {
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoaded(@NonNull String identifier, @NonNull File adContainer) {
                if (slotAdContainer.equals(adContainer)) {
                    // A finished download enables the ad in the selector; a failed one only clears
                    // its tracking entry.
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    private void processAdList(String adList) {
        SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String identifier) {
                mDownloadingSlotAds.add(identifier);
                mIsDownloadingAds = true;
            }
            @Override
            public void onEnableAd(String identifier) {
                mSlotAdSelector.enableAd(identifier);
            }
        });
        // Sent after every pass, including a pass the processor aborted on bad input.
        mListener.onAdSelectorInjected();
    }

    /**
     * Example: downloads of A and B start. A loads, leaving B; B fails, the set empties and
     * onAllAdsComplete fires once. Identifiers not in the set change nothing.
     */
    private void updateDownloadingSlotAds(String identifier) {
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    @Nullable
    private SlotAdFlight processAdJson(String jsonAdResponse, String slot) {
        // State is saved whenever the response carries one, even when no ad was found.
        SlotAdJsonProcessor.AdProcessingResult adProcessingResult = SlotAdJsonProcessor.processAd(jsonAdResponse, mAdLoading, mSlotAdContainer);

        // Save new state
        if (adProcessingResult.state != null) {
            mSlotAdFiles.saveState(adProcessingResult.state);
        }
        SlotAdFlight slotAdFlight = null;
        if (adProcessingResult.ad != null) {
            slotAdFlight = createSlotAdFlight(adProcessingResult.ad, slot);
        }
        return slotAdFlight;
    }

    private SlotAdFlight createSlotAdFlight(Ad ad, String slot) {
        SlotAdFlight slotAdFlight = null;
        if (ad != null && slot != null) {
            // The runnable handed to the flight reports this ad as not displayed for this slot.
            Runnable adIsDisplayedCallback = () -> onAdDidNotDisplay(ad, slot);
            slotAdFlight = new SlotAdFlight(ad, slot, adIsDisplayedCallback);
        }
        return slotAdFlight;
    }

    /**
     * pageId is passed as the second argument of onAdAvailable.
     */
    public static void postAdToListener(final SlotAdFlight slotAdFlight, String pageId, final Listener listener) {
        listener.onAdAvailable(slotAdFlight, pageId);
    }
}
