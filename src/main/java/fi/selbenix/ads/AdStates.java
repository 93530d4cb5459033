/*
 * Keeps the in-memory record of ads, grouped first by container directory path and then by
 * identifier, and mirrors changes to the stored record in the disk mapper. Most methods assert
 * that they run on the main thread. startManager replaces the whole map with the result loaded by
 * an AdStateLoader. After that, add, setState, removeAd and removeContainer keep it up to date:
 * setState stores an ad only when it becomes EXISTS, and removeAd marks an ad DELETED instead of
 * taking it out of the map. verifyAllAds checks the map against the file system and removes
 * entries whose files are gone.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static fi.selbenix.common.Assertions.assertMainThread;

public class AdStates {
    public final AdDiskMapper mAdDiskMapper;
    /**
     * Keys are File.getPath() strings, so the same directory written as a relative path and as an
     * absolute path lands in two separate entries.
     */
    public Map<String, Map<String, Ad>> mContainers;

    public AdStates() {
        mAdDiskMapper = new AdDiskMapper();
        mContainers = new HashMap<>();
    }

    public void add(@NonNull Ad ad) {
        assertMainThread();
        // An ad with the same identifier in the same container replaces the earlier object, which
        // lets callers spot a replacement by comparing object identity.
        Map<String, Ad> map = mContainers.get(ad.getContainerDir().getPath());
        if (map != null) {
            map.put(ad.getIdentifier(), ad);
        } else {
            map = new HashMap<>();
            map.put(ad.getIdentifier(), ad);
            mContainers.put(ad.getContainerDir().getPath(), map);
        }
    }

    public @Nullable Ad getAd(@NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        Map<String, Ad> map = mContainers.get(containerDir.getPath());
        if (map != null) {
            Ad ad = map.get(identifier);
            if (ad != null) {
                return ad;
            }
        }
        // Null means the container or the identifier is unknown; an ad marked DELETED is still
        // returned.
        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    public @NonNull List<String> getAdIdentifiers(@NonNull File containerDir) {
        assertMainThread();
        List<String> adIdentifiers = new ArrayList<>();
        Map<String, Ad> map = mContainers.get(containerDir.getPath());
        if (map != null) {
            // A new list is returned, and it includes identifiers of ads in any state, DELETED
            // included.
            for (String adIdentifier : map.keySet()) {
                adIdentifiers.add(adIdentifier);
            }
        }
        return adIdentifiers;
    }

    @Nullable
    public Ad getExistingAdWithUrlIgnoringDetails(@NonNull URL url, @NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        // Only the outer map is copied; the inner maps are still the same objects.
        Map<String, Map<String, Ad>> copy = new HashMap<>(mContainers);
        Ad adWithMatchingUrl = null;
        for (String containerKey : copy.keySet()) {
            Map<String, Ad> containerAds = copy.get(containerKey);
            for (String adKey : containerAds.keySet()) {
                Ad ad = containerAds.get(adKey);
                // The first qualifying ad in HashMap iteration order wins, so when several ads
                // qualify, which one is returned is not fixed.
                if (ad.getRemoteURL().equals(url) && ad.isOrWillBeAvailableOnDisk()) {

                    // Don't allow the same identifier / containerDir pair to create a copy operation.
                    boolean identifiersMatch = ad.getIdentifier().equals(identifier);
                    boolean containerDirsMatch = ad.getContainerDir().equals(containerDir);
                    boolean identifierAndContainerDirMatch = (identifiersMatch && containerDirsMatch);

                    // For example, a request for identifier a in container C skips ad a in C but
                    // accepts ad a in container D or ad b in C.
                    if (!identifierAndContainerDirMatch) {
                        adWithMatchingUrl = ad;
                        break;
                    }
                }
            }

            // Leaves the outer loop as soon as the inner loop has found a match.
            if (adWithMatchingUrl != null) {
                break;
            }
        }
        return adWithMatchingUrl;
    }

    public @Nullable Ad.State getState(@NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        Map<String, Ad> map = mContainers.get(containerDir.getPath());
        if (map != null) {
            Ad ad = map.get(identifier);
            if (ad != null) {
                return ad.getState();
            }
        }
        Log.debug("Ad not found with id '" + identifier + "' in container: " + containerDir.getPath());
        return null;
    }

    public void removeAd(@NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        Ad ad = getAd(identifier, containerDir);
        if (ad != null) {
            // The ad stays in the map as DELETED, and the stored entry is removed even when no ad
            // was found.
            ad.setState(Ad.State.DELETED);
        }
        mAdDiskMapper.remove(identifier, containerDir);
    }

    public void removeContainer(@NonNull File containerDir) {
        assertMainThread();
        // Drops every ad in the container, including ones still loading, so later setState calls
        // for them find no map and do nothing.
        mContainers.remove(containerDir.getPath());
        mAdDiskMapper.remove(containerDir);
    }

    public void setState(@NonNull Ad.State state, @NonNull String identifier, @NonNull File containerDir) {
        assertMainThread();
        Map<String, Ad> map = mContainers.get(containerDir.getPath());
        if (map != null) {
            Ad ad = map.get(identifier);
            if (ad != null) {
                ad.setState(state);
                // Only EXISTS is stored; every other state changes memory only.
                if (state == Ad.State.EXISTS) {
                    mAdDiskMapper.add(ad);
                }
            }
        }
    }

    /**
     * Has no main-thread assertion; the callback and the assignment to mContainers run on the
     * loader's background thread.
     */
    public void startManager(@NonNull File adContainersDir,
                             @NonNull AdManager adManager,
                             @NonNull final StartCompletionHandler startCompletionHandler) {
        AdStateLoader adStateLoader = new AdStateLoader(adManager, mAdDiskMapper);
        adStateLoader.loadState(adContainersDir, new AdStateLoader.LoadCompletionHandler() {
            @Override
            public void loadingCompleted(@NonNull Map<String, Map<String, Ad>> containers) {
                // The loaded map replaces the current one instead of being merged, so ads added
                // before loading finished are dropped.
                mContainers = containers;
                startCompletionHandler.loadingCompleted();
            }
        });
    }

    public void verifyAllAds() {
        assertMainThread();
        List<File> containersToDelete = new ArrayList<>();
        List<Ad> adsToDelete = new ArrayList<>();

        for (String containerPath : mContainers.keySet()) {
            File containerDir = new File(containerPath);
            if (!containerDir.exists()) {
                Log.debug("Marking container for deletion: " + containerPath);
                containersToDelete.add(containerDir);
            } else {
                Map<String, Ad> ads = mContainers.get(containerPath);
                for (String adIdentifier : ads.keySet()) {
                    Ad ad = ads.get(adIdentifier);
                    // Because && binds tighter than ||, an ad is kept when it is not EXISTS or
                    // when both its directory and its local index exist; only an EXISTS ad that is
                    // missing either one is collected.
                    if (ad.getState() != Ad.State.EXISTS || ad.getDir().exists() && ad.getLocalIndex().exists()) {
                        continue;
                    }
                    Log.debug("Marking ad for deletion: " + ad);
                    adsToDelete.add(ad);
                }
            }
        }

        // Deletions are deferred so that the container map is not modified while it is being iterated.
        if (containersToDelete.size() > 0) {
            Log.debug("Deleting containers.");
            for (File containerDir : containersToDelete) {
                // Ads inside a missing container are not collected one by one, because the else
                // branch skips them; removing the container covers them.
                removeContainer(containerDir);
            }
        }

        // Delete the orphaned ads.
        if (adsToDelete.size() > 0) {
            Log.debug("Deleting ads.");
            for (Ad ad : adsToDelete) {
                // removeAd marks the ad DELETED and removes its stored entry, but it leaves any
                // files on disk.
                removeAd(ad.getIdentifier(), ad.getContainerDir());
            }
        }
    }

    public interface StartCompletionHandler {
        void loadingCompleted();
    }
}
