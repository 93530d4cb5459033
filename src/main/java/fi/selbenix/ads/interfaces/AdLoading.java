/*
 * Every call takes the identifier together with the container directory, so the same identifier
 * under two directories names two separate ads.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;

/**
 * Loads, looks up and deletes ads; each ad is identified by its identifier within a container
 * directory.
 */
public interface AdLoading {
    Ad getAd(String identifier, File containerDir);

    boolean isLoadingAd(String identifier, File containerDir);

    /**
     * @param length the expected byte size of the ad package, or 0 when unknown.
     */
    void loadAd(String identifier, URL url, long length, File containerDir);

    boolean hasLoadedAd(String identifier, File containerDir);

    void deleteAd(String identifier, File containerDir);

    void deleteContainer(File containerDir);
}
