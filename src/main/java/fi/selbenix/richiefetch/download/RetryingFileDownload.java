/*
 * Wraps one file download so that failures and retryable HTTP statuses restart it after a delay
 * chosen by DownloadRetry, while the caller's listener sees a single download. Each attempt gets a
 * new inner download from the factory with this object as its listener, and callbacks are
 * forwarded with this object as the source.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

public class RetryingFileDownload implements IFileDownload, FileDownloadListener
{
    public final TimeoutFileDownloadFactory mDownloadFactory;
    public final RunnableQueue mDelayedRetryQueue;
    public IFileDownload mFileDownload;
    public FileDownloadListener mFileDownloadListener;
    public DownloadRetry mDownloadRetry;
    public long mBytesReceived;
    /**
     * Never reset between attempts, so progress only reaches the listener once it passes the best
     * value of any earlier attempt.
     */
    public long mHighestNotifiedReceivedBytes = 0;
    /**
     * Bumped by each cancel; a delayed retry only runs if the count still matches the value
     * captured when it was scheduled.
     */
    private int mCancelCount = 0;

    public RetryingFileDownload(final TimeoutFileDownloadFactory downloadFactory, final RunnableQueue delayedRetryQueue)
    {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = delayedRetryQueue;
    }

    @Override
    public void start(final FileDownloadListener downloadListener)
    {
        mBytesReceived = 0;
        // mDownloadRetry is only created on the first retry, so a non-null value marks a restarted
        // attempt.
        final boolean usingFreshFileDownload = mDownloadRetry == null;
        mFileDownloadListener = downloadListener;
        // a short timeout for the first attempt, a longer one for retries
        mFileDownload = mDownloadFactory.getFileDownload(usingFreshFileDownload ? 5 : 60);
        mFileDownload.start(RetryingFileDownload.this);
    }

    @Override
    public void cancel()
    {
        mCancelCount++;
        if (mFileDownload != null)
        {
            mFileDownload.cancel();
        }
    }

    @Override
    public void onStart(IFileDownload download)
    {
        // irrelevant for this type of download
    }

    @Override
    public void onDownloadProgress(final IFileDownload download, long bytesReceived, final long bytesExpected)
    {
        mBytesReceived = bytesReceived;
        // A retry restarts from zero bytes; skipping lower or equal values keeps the listener's
        // progress from going backwards.
        if (mHighestNotifiedReceivedBytes >= bytesReceived)
        {
            return;
        }
        mHighestNotifiedReceivedBytes = bytesReceived;

        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onDownloadProgress(RetryingFileDownload.this, bytesReceived, bytesExpected);
        }
    }

    private void retryDownloadWithStatusCode(final int httpStatusCode, final Exception exception)
    {
        if (mDownloadRetry == null)
        {
            mDownloadRetry = new DownloadRetry();
        }

        Mutable<Float> delaySeconds = new Mutable<>((float)0);
        // Uses the byte-aware check when this attempt received data, otherwise the plain one;
        // either one writes the wait into delaySeconds.
        boolean shouldRetry = mBytesReceived > 0 ? mDownloadRetry.shouldRetry(mBytesReceived, delaySeconds) : mDownloadRetry.shouldRetry(delaySeconds);
        // Seconds to milliseconds, truncated: 1.5 becomes 1500 and 0.0004 becomes 0.
        long delay = (long)(1000 * delaySeconds.getValue());
        if (shouldRetry)
        {
            final int cancelCount = mCancelCount;
            // The restart reuses the stored listener, and because mDownloadRetry is now set, the
            // new attempt gets the retry timeout.
            mDelayedRetryQueue.postDelayed(delay, () -> {
                if (cancelCount == mCancelCount)
                {
                    start(mFileDownloadListener);
                }
            });
        }
        else
        {
            if (mFileDownloadListener != null)
            {
                mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, httpStatusCode, exception);
            }
        }
    }

    @Override
    public void onFailedDownload(final IFileDownload download, final int httpStatusCode, final Exception exception)
    {
        boolean isSuccessStatusCode = (httpStatusCode / 100) == 2;
        // A 2xx status in a failure callback, such as 200 arriving with an exception, is handled
        // like a retryable status; any other status goes straight to the listener.
        if (DownloadRetry.isRetryableFailureHTTPStatus(httpStatusCode) || isSuccessStatusCode)
        {
            retryDownloadWithStatusCode(httpStatusCode, exception);
        }
        else
        {
            mFileDownloadListener.onFailedDownload(RetryingFileDownload.this, httpStatusCode, exception);
        }
    }

    @Override
    public void onSucceedDownloadToPath(final IFileDownload download, final String localPath, final int statusCode)
    {
        // A finished transfer with a retryable status is retried as a failure with no exception.
        if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode))
        {
            retryDownloadWithStatusCode(statusCode, null);
            return;
        }

        if (mFileDownloadListener != null)
        {
            mFileDownloadListener.onSucceedDownloadToPath(RetryingFileDownload.this, localPath, statusCode);
        }
    }

    /**
     * Supplies a new inner download for each attempt, given its timeout in seconds.
     */
    public interface TimeoutFileDownloadFactory
    {
        IFileDownload getFileDownload(int timeoutSeconds);
    }
}
