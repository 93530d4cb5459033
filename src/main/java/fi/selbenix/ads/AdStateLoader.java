/*
 * Reads the stored ad records for every container on a background thread of its own, turns each
 * record into an Ad, and marks each ad EXISTS or DELETED by checking whether its directory is on
 * disk. The disk mapper supplies one Properties object per container path, where each key is an ad
 * identifier and each value is its remote URL. createAds builds the nested map of container path
 * to identifier to Ad, and verifyAds then sets the states and drops stale entries from the disk
 * mapper. The finished map is passed to the completion handler on the background thread, not the
 * main thread.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertNotMainThread;

public class AdStateLoader {
    public final AdDiskMapper mAdDiskMapper;
    public final AdManager mAdManager;
    public final Handler mBackgroundThreadHandler;

    public AdStateLoader(@NonNull AdManager adManager, @NonNull AdDiskMapper adDiskMapper) {
        // Each loader starts its own handler thread, so the reading and checking never run on the
        // main thread.
        HandlerThread handlerThread = new HandlerThread("fi.selbenix.ads.AdStates");
        handlerThread.start();
        mBackgroundThreadHandler = new Handler(handlerThread.getLooper());
        mAdManager = adManager;
        mAdDiskMapper = adDiskMapper;
    }

    // This method MUST be called on the background thread.
    @NonNull
    private Map<String, Map<String, Ad>> createAds(@NonNull Map<String, Properties> propertiesFromContainers) {
        assertNotMainThread();
        Map<String, Map<String, Ad>> containers = new HashMap<>();
        for (String containerPath : propertiesFromContainers.keySet()) {
            Properties properties = propertiesFromContainers.get(containerPath);
            Map<String, Ad> ads = new HashMap<>();
            Enumeration<?> adIdentifiers = properties.propertyNames();
            while (adIdentifiers.hasMoreElements()) {
                // Each property key is taken as an ad identifier; an entry whose URL cannot be
                // parsed is logged and left out of the result.
                String adIdentifier = (String)adIdentifiers.nextElement();
                String url = properties.getProperty(adIdentifier);
                Ad ad;
                try {
                    ad = new Ad(adIdentifier, new URL(url), new File(containerPath), mAdManager);
                } catch (MalformedURLException e) {
                    Log.error(e);
                    continue;
                }
                ads.put(adIdentifier, ad);
            }
            // A container is still added when all of its entries were skipped, leaving an empty
            // inner map.
            containers.put(containerPath, ads);
        }
        return containers;
    }

    // This method MUST be called on the background thread.
    @NonNull
    private Map<String, Map<String, Ad>> verifyAds(@NonNull Map<String, Properties> propertiesFromContainers) {
        assertNotMainThread();
        Map<String, Map<String, Ad>> ads = createAds(propertiesFromContainers);

        // Verify the ads.
        for (String containerPath : ads.keySet()) {
            Map<String, Ad> containerAds = ads.get(containerPath);
            for (String adIdentifier : containerAds.keySet()) {
                Ad ad = containerAds.get(adIdentifier);
                // The ad directory is the container directory joined with the identifier, such as
                // containerDir/adA for the ad adA.
                File adLocation = new File(ad.getContainerDir(), ad.getIdentifier());
                if (adLocation.exists()) {
                    ad.setState(Ad.State.EXISTS);
                } else {
                    // A missing ad stays in the map as DELETED, but its stored entry is removed,
                    // so a later load no longer sees it.
                    ad.setState(Ad.State.DELETED);
                    mAdDiskMapper.remove(ad.getIdentifier(), ad.getContainerDir());
                }
                // This check sits inside the per-ad loop, so a container with no ads is never
                // checked here.
                if (!ad.getContainerDir().exists()) {
                    mAdDiskMapper.remove(ad.getContainerDir());
                }
            }
        }
        return ads;
    }

    public void loadState(@NonNull final File adContainersDir, @NonNull final LoadCompletionHandler loadCompletionHandler) {
        assertMainThread();
        // Read and verify the stored ad states on the background thread.
        mBackgroundThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Priority is set inside the task because it has to be applied on the handler
                // thread itself.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Map<String, Properties> containers = mAdDiskMapper.loadContainers(adContainersDir);
                Map<String, Map<String, Ad>> loadedAds = verifyAds(containers);
                // The handler runs on the background thread, so any main-thread work is up to the
                // callback.
                loadCompletionHandler.loadingCompleted(loadedAds);
            }
        });
    }

    public interface LoadCompletionHandler {
        void loadingCompleted(@NonNull Map<String, Map<String, Ad>> containers);
    }
}
