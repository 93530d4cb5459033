/*
 * Adapts a URLDownload obtained from a download queue to the IFileDownload interface. Start builds
 * a URLDownload that writes to the destination file and sets this object as its listener. It also
 * sets the timeouts and a retry count of zero, then queues the download, prioritized if requested.
 * The queue's completion and progress callbacks are then forwarded to the FileDownloadListener
 * that was passed to start.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadQueueFileDownload extends URLDownload.Listener implements IFileDownload {
    public final String mUrl;
    public final int mTimeoutInSeconds;
    public final String mDestinationPath;
    public final IUrlDownloadQueue mDownloadQueue;
    public boolean mPrioritized;
    public boolean mIsCancelled = false;
    public URLDownload mDownload;
    public FileDownloadListener mListener;

    public DownloadQueueFileDownload(
            String url,
            int timeoutInSeconds,
            String destinationPath,
            IUrlDownloadQueue downloadQueue,
            boolean prioritized
    ) {
        mUrl = url;
        mTimeoutInSeconds = timeoutInSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mPrioritized = prioritized;
    }

    @Override
    public void cancel() {
        // Cancelling before start stops start from doing anything. After start, the queued
        // URLDownload is cancelled as well.
        mIsCancelled = true;

        if (mDownload != null) {
            mDownload.cancel();
        }
    }

    @Override
    public void start(final FileDownloadListener listener) {
        // A download cancelled before start is never created or queued, and the listener is never
        // called.
        if (mIsCancelled) {
            return;
        }
        mListener = listener;
        try {
            mDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(
                    new URL(mUrl), new File(mDestinationPath)
            );
        } catch (MalformedURLException e) {
            // A malformed URL fails at once with -1 in the status-code position, and nothing is
            // queued.
            mListener.onFailedDownload(this, -1, e);
            return;
        }
        mDownload.setListener(this);
        // The timeouts are stored in seconds and multiplied by 1000 here, so 30 is passed as
        // 30000.
        mDownload.setReadTimeout(mTimeoutInSeconds * 1000);
        mDownload.setConnectTimeout(mTimeoutInSeconds * 1000);
        mDownload.setMaxRetryCount(0);

        mDownloadQueue.queueDownload(mDownload, mPrioritized);
    }

    @Override
    public void onCompletion(final URLDownload download, boolean isSuccess, final Exception error) {
        // Callbacks that arrive before start has set a listener are dropped.
        if (mListener == null) {
            return;
        }
        if (isSuccess) {
            mListener.onSucceedDownloadToPath(this, mDestinationPath, download.getHttpStatusCode());
        } else {
            mListener.onFailedDownload(this, download.getHttpStatusCode(), error);
        }
    }

    @Override
    public void onDownloadProgress(final URLDownload download) {
        if (mListener != null) {
            mListener.onDownloadProgress(
                    this,
                    download.getReceivedTotalLength(),
                    download.getExpectedTotalContentLength()
            );
        }
    }
}
