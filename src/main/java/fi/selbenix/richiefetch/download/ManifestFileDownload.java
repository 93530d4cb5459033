/*
 * Wraps a lazily created inner download with two on-disk locations: mDestinationPath for the
 * finished file and mDownloadPath for a file left by an earlier download. start runs a preflight
 * on the filesystem executor that either reuses one of those files or posts creation of the inner
 * download to the callback queue. A downloaded file is size-checked and renamed into the
 * destination, and every listener callback is posted to the callback queue. An expected size of -1
 * turns off the size checks.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

public class ManifestFileDownload implements IFileDownload, FileDownloadListener
{
    /**
     * Called only from startActualDownload, so no inner download exists until the preflight finds
     * nothing it can reuse.
     */
    public interface DownloadFactory
    {
        IFileDownload getDownload();
    }

    /**
     * Status passed to listeners for local failures, such as a wrong size or a failed rename,
     * where the inner download reported none.
     */
    private static final int NETWORK_ERROR_FAKE_CODE = -1;

    public final String mDestinationPath;
    public final String mDownloadPath;
    public IFileDownload mFileDownload;
    public FileDownloadListener mListener;
    public boolean mCancelled = false;
    public final DownloadFactory mDownloadFactory;
    public final long mDownloadSize;
    public final Executor mFilesystemExecutor;
    public final RunnableQueue mCallbackQueue;

    public ManifestFileDownload(String destinationPath, String downloadPath, long expectedSize, DownloadFactory downloadFactory,
                                Executor filesystemExecutor, RunnableQueue callbackQueue)
    {
        super();

        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = expectedSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Failure and success are dropped after cancel, but progress and start notifications are not
     * checked against the flag.
     */
    private void failed (int statusCode, Exception e)
    {
        if (mListener != null && !mCancelled)
        {
            mCallbackQueue.post(() -> mListener.onFailedDownload(ManifestFileDownload.this, statusCode, e));
        }
    }

    private void successfulFileDownload (String filePath)
    {
        if (mListener != null && !mCancelled)
        {
            // The status code -1 is reported for every success, whether the file came from the
            // cache or from the inner download.
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(ManifestFileDownload.this, filePath, -1));
        }
    }

    private void preflightCheck ()
    {
        mFilesystemExecutor.execute(() ->
        {
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists())
            {
                // Example: with 1000 bytes expected and a 900-byte destination file, the file is
                // deleted and downloaded again. With expected size -1, any existing destination is
                // accepted.
                if (mDownloadSize != -1 && (destinationFile.length() != mDownloadSize))
                {
                    // Destination file isn't the expected size, it's corrupted or invalid for some other reason
                    // Trash and start download
                    //noinspection ResultOfMethodCallIgnored
                    destinationFile.delete();
                    startActualDownload();
                    return;
                }

                // Full progress is reported for a reused file, so listeners that sum progress see
                // it as complete.
                if (mDownloadSize > 0)
                {
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                }

                successfulFileDownload(mDestinationPath);
            }
            else
            {
                // Check if we have a previous downloaded file
                File downloadFile = new File(mDownloadPath);
                if (downloadFile.exists())
                {
                    // The earlier download is adopted when the size is unknown or matches exactly.
                    // Otherwise it is deleted and downloaded again, and a failed delete fails the
                    // download with the fake status.
                    long actualSize = downloadFile.length();

                    // cached file with unknown file size
                    if (mDownloadSize == -1)
                    {
                        // Use downloaded file
                        fileDownloaded(mDownloadPath);
                    }
                    else if (actualSize == mDownloadSize)
                    {
                        // Valid cached file with known file size
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                        // Use downloaded file
                        fileDownloaded(mDownloadPath);
                    }
                    else
                    {
                        // Prune downloaded file
                        if (downloadFile.delete())
                        {
                            startActualDownload();
                        }
                        else
                        {
                            failed(NETWORK_ERROR_FAKE_CODE, null);
                        }
                    }
                }
                else
                {
                    startActualDownload();
                }
            }
        });
    }

    @Override
    public void start(FileDownloadListener listener)
    {
        if (mCancelled)
        {
            return;
        }

        mListener = listener;
        preflightCheck();
    }

    @Override
    public void cancel()
    {
        mCancelled = true;
        // Before the inner download is created only the flag is set; startActualDownload checks it
        // before creating one.
        if (mFileDownload == null)
        {
            return;
        }

        mFileDownload.cancel();
    }

    private void notifyReceivedBytes(long bytesReceived, long bytesExpected)
    {
        if (mListener != null)
        {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, bytesReceived, bytesExpected));
        }
    }

    private void onDownloadProgress(long bytesReceived, long bytesExpected)
    {
        if (mListener != null)
        {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, bytesReceived, bytesExpected));
        }
    }

    private void onStart ()
    {
        if (mListener != null)
        {
            mCallbackQueue.post(() -> mListener.onStart(this));
        }
    }

    private void startActualDownload ()
    {
        // The inner download is created and started on the callback queue, where the cancelled
        // flag is checked again so that a cancel during preflight prevents the download.
        mCallbackQueue.post(() ->
        {
            if (mCancelled)
            {
                return;
            }
            // Assigned here so that cancel, which only cancels an existing inner download, can
            // reach it from now on.
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(ManifestFileDownload.this);
        });
    }

    private void fileDownloaded(final String path)
    {
        mFilesystemExecutor.execute(() ->
        {
            File downloadedFile = new File(path);
            long actual = downloadedFile.length();

            // Checked again here because files from the inner download also arrive through this
            // method; -1 skips the check.
            if (actual != mDownloadSize && mDownloadSize != -1)
            {
                failed(NETWORK_ERROR_FAKE_CODE, null);
                return;
            }

            File destinationFile = new File(mDestinationPath);
            // Missing parent directories are created, and failure to create them fails the
            // download.
            if (!(destinationFile.getParentFile().exists() || destinationFile.getParentFile().mkdirs()))
            {
                failed(NETWORK_ERROR_FAKE_CODE, null);
                return;
            }
            // renameTo moves rather than copies, so after success the file no longer exists at the
            // source path.
            if (!downloadedFile.renameTo(destinationFile))
            {
                failed(NETWORK_ERROR_FAKE_CODE, null);
                return;
            }

            successfulFileDownload(mDestinationPath);
        });
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected)
    {
        onDownloadProgress(totalBytesReceived, totalBytesExpected);
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception e)
    {
        failed(statusCode, e);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String destinationPath, int statusCode)
    {
        // The inner download's temporary path is moved into place rather than reported directly.
        fileDownloaded(destinationPath);
    }

    @Override
    public void onStart(IFileDownload download)
    {
        onStart();
    }
}
