/*
 * Turns ad-selector JSON into ad lookups and download work for one ad container. processAd reads a
 * single ad response into a state string and a loaded ad. processAdList reconciles the container
 * with a full list: for each listed ad it reuses, reloads or starts a download, reports that
 * choice through ProcessAdListCallback, then deletes container ads the list no longer names. Both
 * methods catch and log every exception instead of throwing it.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlotAdJsonProcessor {

    public static AdProcessingResult processAd(String adResponse, AdLoading adLoading, File adContainer) {
        AdProcessingResult result;
        // Declared outside the try so that a state read before a later failure still reaches the
        // result.
        String currentState = null;

        try {
            JSONObject json = new JSONObject(adResponse);
            currentState = json.getString("currentState");

            String identifier = json.getString("id");
            // Example: {"currentState":"s1","id":"null"} gives state s1 and no ad. A missing "id"
            // throws, and the catch below still returns state s1 with no ad.
            Ad ad = (identifier != null) && (!"null".equals(identifier)) ? adLoading.getAd(identifier, adContainer) : null;

            result = new AdProcessingResult(currentState, ad);
        } catch (Exception e) {
            Log.warn(e);
            result = new AdProcessingResult(currentState, null);
        }
        return result;
    }

    public static void processAdList(String adList,
                              AdManagerInternal adManagerInternal,
                              AdLoading adLoading,
                              File adContainer, ProcessAdListCallback callback) {
        try {
            ArrayList<String> updatedIdentifiers = new ArrayList<String>();
            JSONArray adListArray = new JSONArray(adList);

            // Any failure inside the loop, such as a malformed url or a missing id, ends the whole
            // pass. Ads handled before it stay loaded and reported, but deleteRemovedAds is
            // skipped.
            for(int i=0; i < adListArray.length(); i++) {
                JSONObject adObject = adListArray.getJSONObject(i);
                String identifier = adObject.getString("id");
                URL assetURL = new URL(adObject.getString("url"));

                // A missing or non-numeric byteSize leaves the size at 0 and does not stop the
                // entry.
                long fileSize = 0;
                try {
                    fileSize = adObject.getLong("byteSize");
                } catch (Exception e) {
                    Log.debug("File size missing for ad: " + identifier);
                }

                if (adLoading.hasLoadedAd(identifier, adContainer)) {
                    Ad existingAd = adLoading.getAd(identifier, adContainer);

                    // If the ad is reported as loaded but getAd returns null, oldURL stays null.
                    // The comparison below then fails, so the ad is deleted and loaded again.
                    URL oldURL = null;
                    if (existingAd != null) {
                        oldURL = existingAd.getRemoteURL();
                    }
                    if (!assetURL.equals(oldURL)) {
                        // URL has been changed, delete old ad files and load new
                        adLoading.deleteAd(identifier, adContainer);
                        adLoading.loadAd(identifier, assetURL, fileSize, adContainer);
                        callback.onDownloadAd(identifier);
                    } else {
                        // Reactivate the ad
                        callback.onEnableAd(identifier);
                    }
                } else {
                    // Load new entry
                    adLoading.loadAd(identifier, assetURL, fileSize, adContainer);
                    callback.onDownloadAd(identifier);

                }
                updatedIdentifiers.add(identifier);
            }
            // Runs only after every entry was handled. Example: the list names A and B and the
            // container holds A, B and C, so only C is deleted.
            deleteRemovedAds(adManagerInternal, adLoading, adContainer, updatedIdentifiers);
        }
        catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Deletes each ad in the container whose identifier is not in validIdentifiers. An empty list
     * deletes every ad the container reports.
     */
    public static void deleteRemovedAds(AdManagerInternal adManagerInternal, AdLoading adLoading, File adContainer, List<String> validIdentifiers) {
        // Process all the ads in ad container
        for (String identifier : adManagerInternal.getAdIdentifiers(adContainer)) {
            if (!validIdentifiers.contains(identifier)) {
                adLoading.deleteAd(identifier, adContainer);
            }
        }
    }

    public interface ProcessAdListCallback {
        void onDownloadAd(String identifier);
        void onEnableAd(String identifier);

    }

    /**
     * Immutable pair returned by processAd; either field may be null.
     */
    public static class AdProcessingResult {
        public final String state;
        public final Ad ad;

        public AdProcessingResult(String state, Ad ad) {
            this.state = state;
            this.ad = ad;
        }
    }
}
