/*
 * Downloads an issue file to disk through a shared download queue, reusing a file already on disk
 * when it is complete. Clients call setListener and configure first, because configure builds the
 * URLDownload and installs its callbacks. Optionally they then call startProcessingExistingFile,
 * which measures the existing file on the file system executor and reports back on the main
 * thread. Finally continueDownload either reports the full file as done or queues the URLDownload.
 * The URLDownload callbacks run on the main thread and turn status codes, length checks and one
 * retry into Listener calls. Once cancel runs, mCancelled silences the start, response and
 * completion callbacks and the existing-file report.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload {
    public static final int BUFFER_SIZE = 8192;

    public File mDestinationFile;

    public IUrlDownloadQueue mURLDownloadQueue;
    public URLDownload mURLDownload;
    /**
     * Length the file must reach. A negative value means unknown and is filled in from the
     * server's length on the first response. Zero never counts as a full-file match and is never
     * compared against the server's length.
     */
    public long mRequiredContentLength;

    public Listener mListener;

    public Executor mFileSystemExecutor;
    public Handler mMainThreadHandler;

    public boolean mIsDownloading;
    public boolean mCancelled;

    /**
     * True only when the existing file's length equals a positive required length. In that case
     * continueDownload skips the network and getTotalDownloadedLength reports the file size.
     */
    public boolean mProcessingFoundFullFile;
    public long mProcessedBytesCount;

    /**
     * Every callback has an empty default, so a client overrides only what it needs. URLDownload
     * callbacks are asserted to run on the main thread, and the existing-file callback is posted
     * there.
     */
    public abstract static class Listener {

        public void issueDownloadDidStart(IssueDownload issueDownload) {}

        public void issueDownloadDidProcessExistingFile(IssueDownload issueDownload) {}

        public void issueDownloadDidSucceed(IssueDownload issueDownload) {}

        public void issueDownloadDidFailWithError(IssueDownload issueDownload, Exception error) {};

        public void issueDownloadBytesReceived(IssueDownload issueDownload, long receivedDataSize, long totalDataSize) {};

        public void issueDownloadReceivedRequiredContentLength(IssueDownload issueDownload, long requiredContentLength) {}

        public void issueDownloadReceivedResponse(IssueDownload issueDownload, boolean doesResumeSupport, long resumeOffSet) {}
    }

    /**
     * Create a new instance of {@link IssueDownload}
     *
     * @param URLDownloadQueue {@link IUrlDownloadQueue} instance which manages all url downloads
     */
    public IssueDownload(IUrlDownloadQueue URLDownloadQueue, Executor fileSystemExecutor) {
        this.mURLDownloadQueue = URLDownloadQueue;
        this.mFileSystemExecutor = fileSystemExecutor;
        // Bound to the main looper so results computed on the file system executor reach the
        // listener on the main thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Must run off the main thread. Example: with a required length of 1000 and a 1000-byte file,
     * the full-file flag becomes true; with a 400-byte file it stays false and 400 is kept as the
     * processed count.
     */
    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();
        mProcessedBytesCount = mDestinationFile.length();
        mProcessingFoundFullFile = (mRequiredContentLength > 0) && (mRequiredContentLength == mProcessedBytesCount);
        // The fields are still updated after a cancel, but the listener is not called.
        if (mCancelled) {
            return;
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
            }
        });
    }

    /**
     * Does nothing if the destination file doesn't exist. If the file exists, it is processed
     * on the file system executor and mListener is notified via
     * {@link IssueDownload.Listener#issueDownloadDidProcessExistingFile(IssueDownload)}.
     *
     * {@link #continueDownload()} needs to be invoked by client code to either start download or notify listener
     * of existing file
     * @return true if bytes needs to be processed from existing file, false otherwise
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }
        mFileSystemExecutor.execute(new Runnable() {
            @Override
            public void run() {
                readAndNotifyDataForExistingFile();
            }
        });
        // The executor sets mProcessingFoundFullFile before posting the callback, so calling
        // continueDownload from that callback sees the result.
        return true;
    }

    /**
     * Continue the download either resuming from existing file or download fully
     * depending on resume support header to be parsed from server.
     */
    public void continueDownload() {
        // For a complete file this reports a resumable response at offset equal to the file length
        // and then success. Both calls happen synchronously, with no network request.
        if (mProcessingFoundFullFile) {
            mListener.issueDownloadReceivedResponse(this, true, mProcessedBytesCount);
            mListener.issueDownloadDidSucceed(this);
            return;
        }
        startDownload();
    }

    /**
     * Convenience overload with no credentials, so no basic authentication is set.
     */
    public void configure(URL url, File destinationFile, long expectedContentLength) {
        configure(url, destinationFile, expectedContentLength, null, null);
    }

    /**
     * Resets the cancel, downloading and found-full-file state so the instance can be reused for a
     * new URL; any earlier URLDownload is replaced, not cancelled.
     */
    public void configure(URL url, File destinationFile, long expectedContentLength, String username, String password) {
        mRequiredContentLength = expectedContentLength;
        mDestinationFile = destinationFile;
        mCancelled = false;
        mIsDownloading = false;
        mProcessingFoundFullFile = false;
        mProcessedBytesCount = 0;

        // Resume support
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
        // Asks the server for an uncompressed body only, so received byte counts and ranges match
        // the bytes written to the file.
        mURLDownload.setRequestHeader("Accept-Encoding", "identity, *;q=0");
        mURLDownload.setConnectTimeout(60000);
        mURLDownload.setReadTimeout(60000);

        // Authentication is set only when both username and password are given.
        if ((username != null) && (password != null)) {
            mURLDownload.setBasicAuthentication(username, password);
        }

        // Created per configure call, so each configuration gets one retry. A first failure
        // re-runs continueDownload and sets the flag. A second consecutive failure reports an
        // error and clears the flag. A success also clears it.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                mListener.issueDownloadDidStart(IssueDownload.this);
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception error) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                // Cleared before branching; the retry path sets it again through startDownload.
                mIsDownloading = false;
                if (!success) {
                    if (!hasRetriedNetworkError.getValue()) {
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                    } else {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                new DownloadErrorException("Download was not successful."));
                        hasRetriedNetworkError.setValue(false);
                    }
                    return;
                }
                hasRetriedNetworkError.setValue(false);
                int statusCode = mURLDownload.getHttpStatusCode();
                // A transport success can still carry an HTTP error; only 200 and 206 count as a
                // finished download.
                if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_PARTIAL)) {
                    String description = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode);
                    Log.error(description);
                    mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(description));
                    return;
                }
                mListener.issueDownloadDidSucceed(IssueDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                // Forwards the URLDownload's running totals without checking mCancelled.
                mListener.issueDownloadBytesReceived(IssueDownload.this,
                        mURLDownload.getReceivedTotalLength(),
                        mURLDownload.getExpectedTotalContentLength());
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                int statusCode = mURLDownload.getHttpStatusCode();
                // Status 416 is let through to the length and resume checks, like 200 and 206.
                if ((statusCode != HttpURLConnection.HTTP_OK) && (statusCode != HttpURLConnection.HTTP_PARTIAL) && (statusCode != 416)) {
                    // Cancelling and dropping the URLDownload makes getURL return null afterwards.
                    mURLDownload.cancel();
                    mURLDownload = null;
                    mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception("Received HTTP status code: " + statusCode));
                    return;
                }
                // Only 206 means the server honoured the range; a 200 sends the whole body from
                // byte 0.
                boolean doesResumeSupport = statusCode == HttpURLConnection.HTTP_PARTIAL;
                long rangeBegin = mURLDownload.getRangeBeginValue();
                // A range start above zero with a 200 response means the server ignored the range.
                // This is only logged here.
                if ((rangeBegin > 0) && !doesResumeSupport) {
                    Log.warn("Server didn't resume download for url " + mURLDownload.getURL());
                }
                long expectedContentLength = mURLDownload.getExpectedTotalContentLength();
                // Example: a required length of -1 and a server length of 5000 sets the required
                // length to 5000 and notifies the listener. A required length of 5000 and a server
                // length of 4000 fails. A required length of 0 is left unchanged.
                if (expectedContentLength > 0) {
                    if (mRequiredContentLength < 0) {
                        mRequiredContentLength = expectedContentLength;
                        mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this, mRequiredContentLength);
                    } else if (mRequiredContentLength != expectedContentLength && mRequiredContentLength > 0 && expectedContentLength > 0) {
                        // The server reports a different length than required, so the download fails.
                        String description = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.",
                                expectedContentLength, mRequiredContentLength, mURLDownload.getURL());
                        Log.error(description);
                        mURLDownload.cancel();
                        mURLDownload = null;
                        mListener.issueDownloadDidFailWithError(IssueDownload.this, new Exception(description));
                        return;
                    }
                }

                // Offset stays 0 unless the server answered 206.
                long resumeOffSet = 0;
                if (doesResumeSupport) {
                    resumeOffSet = mURLDownload.getRangeBeginValue();
                }
                mListener.issueDownloadReceivedResponse(IssueDownload.this, doesResumeSupport, resumeOffSet);
            }
        });
    }

    private void queueDownload() {
        if (mCancelled) {
            return;
        }
        mURLDownloadQueue.queueDownload(mURLDownload);
    }

    /**
     * Clears the cancel flag, marks the instance as downloading and hands the URLDownload built by
     * configure to the queue, so configure must run first.
     */
    public void startDownload() {
        mCancelled = false;
        mIsDownloading = true;
        queueDownload();
    }

    /**
     * Repeated calls do nothing. The underlying download is cancelled and dropped, so later
     * callbacks that check mCancelled return early.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        mIsDownloading = false;
        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isDownloading() {
        return mIsDownloading;
    }

    public URL getURL() {
        return mURLDownload == null ? null : mURLDownload.getURL();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * In the full-file case this returns the file length. Otherwise it reads from the live
     * URLDownload, so call it only after configure and before cancel.
     */
    public long getTotalDownloadedLength() {
        if (mProcessingFoundFullFile) {
            return mProcessedBytesCount;
        }
        return mURLDownload.getReceivedTotalLength();
    }

}
