/*
 * The etag received here is the value that ISlotAdSelectorDownloader.setEtag takes.
 */
package fi.selbenix.ads.interfaces;

public interface SlotAdSelectorDownloaderListener {
    /**
     * Called with the body of a newly downloaded selector and its etag, which may be null.
     */
    void onAdSelectorDownloaded(String responseBody, String etag);
}
