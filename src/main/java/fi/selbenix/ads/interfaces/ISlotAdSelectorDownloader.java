/*
 * setEtag and setListener configure the fetch that download starts; a newly downloaded selector
 * reaches the listener together with its etag.
 */
package fi.selbenix.ads.interfaces;

/**
 * Downloads the slot ad selector script and hands it to its listener.
 */
public interface ISlotAdSelectorDownloader {
    void download();

    /**
     * The etag of the selector the caller already has, so an unchanged one is not sent again.
     */
    void setEtag(String etag);

    void setListener(SlotAdSelectorDownloaderListener listener);
}
