/*
 * Downloads the ad selector through a shared download queue and passes each successful body, with
 * its etag, to a listener. It queues at most one request at a time and sends the stored etag as
 * If-None-Match. It keeps the etag of the last delivered response for the next request.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;

import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

public class SlotAdSelectorDownloader extends URLDownload.Listener implements ISlotAdSelectorDownloader {

    public final IUrlDownloadQueue mDownloadQueue;
    public final URLDownload mAdSelectorDownload;

    public boolean mIsDownloading = false;
    public SlotAdSelectorDownloaderListener mListener;
    public String mEtag;

    public SlotAdSelectorDownloader(IUrlDownloadQueue downloadQueue, URLDownload adSelectorDownload) {
        mDownloadQueue = downloadQueue;
        mAdSelectorDownload = adSelectorDownload;
        // Resume is turned off, so each response is a full body. A fixed SDK version header goes
        // with every request.
        mAdSelectorDownload.setCanTryResume(false);
        mAdSelectorDownload.setListener(this);
        mAdSelectorDownload.setRequestHeader("Richie-SDK-Version", "202104018");
    }

    @Override
    public void download() {
        if (mIsDownloading) {
            return;
        }
        if (mEtag != null) {
            // The header stays on the reused download object, so later requests keep sending it.
            mAdSelectorDownload.setRequestHeader("If-None-Match", mEtag);
        }
        mDownloadQueue.queueDownload(mAdSelectorDownload);
        mIsDownloading = true;
    }

    @Override
    public void onCompletion(@NonNull URLDownload download, boolean finished, Exception failure) {
        if (mListener == null) {
            throw new IllegalStateException("Listener has not been set");
        }
        mIsDownloading = false;
        // Only 200 and 206 count as success. Any other status, including 304 for an unchanged
        // selector, is dropped and the stored etag stays.
        boolean successful = finished && ((download.getHttpStatusCode() == 200) || (download.getHttpStatusCode() == 206));
        if(successful) {
            String responseBody = download.getResponseAsUTF8String();
            if(responseBody != null) {
                String etag = download.getEtag();
                mListener.onAdSelectorDownloaded(responseBody, etag);
                // The etag is stored after the listener returns, and only when a body was
                // delivered.
                setEtag(etag);
            }
        }
    }

    @Override
    public void setEtag(String etag) {
        mEtag = etag;
    }

    @Override
    public void setListener(SlotAdSelectorDownloaderListener listener) {
        mListener = listener;
    }
}
