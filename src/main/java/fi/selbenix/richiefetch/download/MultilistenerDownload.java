/*
 * One underlying download fans its callbacks out to every registered DeduplicatedFileDownload and
 * to an owner listener held only weakly. Start and progress are forwarded at once to each listener
 * that is not cancelled and has a listener of its own. On success the owner hears first. Then, on
 * the filesystem executor, the temporary file is copied to each listener's destination path and
 * each outcome is posted to the callback queue, after which the list is cleared and the temporary
 * file deleted. A failure is forwarded to the owner and every listener, and the list is cleared.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * This class allows deduplicating URL downloads. One instance of this can
 * take the role of downloading a single URL into a temp path. All requests
 * for the download, for cases where there are several simultaneous requests for
 * the same URL, gets deduplicated into this single download.
 */
public class MultilistenerDownload implements FileDownloadListener
{
    public IFileDownload download;
    public final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;
    public boolean isStarted;
    /**
     * Held weakly, so this object does not keep its owner alive; each use checks for a cleared
     * reference.
     */
    public WeakReference<RichieFetchMultilistenerDownloadListener> mListener;
    public String hashId;

    public interface RichieFetchMultilistenerDownloadListener
    {
        void onSucceedDownloadToPath(MultilistenerDownload download, String path);
        void onFailedDownload(MultilistenerDownload download, Exception e);
    }

    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue)
    {
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    public int numListeners()
    {
        return mListenerDownloads.size();
    }

    public void addListenerDownload(DeduplicatedFileDownload listener)
    {
        synchronized (mListenerDownloads)
        {
            mListenerDownloads.add(listener);
        }
    }

    public void removeListenerDownload(DeduplicatedFileDownload listener)
    {
        synchronized (mListenerDownloads)
        {
            mListenerDownloads.remove(listener);
        }
    }

    public void setListener(RichieFetchMultilistenerDownloadListener listener)
    {
        mListener = new WeakReference<>(listener);
    }

    /**
     * Callbacks iterate this copy, so listeners added or removed during a notification do not
     * disturb the loop.
     */
    private List<DeduplicatedFileDownload> listeners()
    {
        return new ArrayList<>(mListenerDownloads);
    }

    // --------------------------------------------------------------------------------
    // FileDownloadListener protocol:
    // --------------------------------------------------------------------------------

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected)
    {
        for (DeduplicatedFileDownload listener : listeners())
        {
            if (!listener.isCancelled() && listener.mListener != null)
            {
                listener.mListener.onDownloadProgress(listener, totalBytesReceived, totalBytesExpected);
            }
        }
    }

    @Override
    public void onStart(IFileDownload download)
    {
        for (DeduplicatedFileDownload listener : listeners())
        {
            if (!listener.isCancelled() && listener.mListener != null)
            {
                listener.mListener.onStart(listener);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload ignored, final String tmpPath, final int statusCode)
    {
        if (mListener != null && mListener.get() != null)
        {
            // The owner is notified before any copying starts, so at that moment the listeners
            // have not yet received their files.
            mListener.get().onSucceedDownloadToPath(this, tmpPath);
        }

        mFileSystemExecutor.execute(() ->
        {
            for (DeduplicatedFileDownload listener : listeners())
            {
                if (listener.isCancelled())
                {
                    continue;
                }

                // Move file to cache for each listener
                String cachePath = listener.destinationPath();
                File destinationFile = new File(cachePath);

                // The result of mkdirs is not used directly; the existence check below decides.
                File destinationParent = destinationFile.getParentFile();
                destinationParent.mkdirs();

                boolean exists = destinationFile.getParentFile().exists();
                // A destination that already exists counts as success without copying; otherwise
                // success depends on the copy. Example: with the parent present and the
                // destination missing, a failed copy gives the listener onFailedDownload with a
                // null exception.
                if (exists && !destinationFile.exists())
                {
                    exists = Helpers.copyFile(new File(tmpPath), destinationFile);
                }

                // Cancellation is checked again after copying, so a listener cancelled during the
                // copy gets no callback even though its file may have been written.
                if (!listener.isCancelled() && listener.mListener != null)
                {
                    final boolean isSuccess = exists;
                    mCallbackQueue.post(() ->
                    {
                        if (isSuccess)
                        {
                            listener.mListener.onSucceedDownloadToPath(listener, listener.destinationPath(), statusCode);
                        }
                        else
                        {
                            listener.mListener.onFailedDownload(listener, statusCode, null);
                        }
                    });
                }
            }

            // Runs only after every listener has been handled, so the temporary file is deleted
            // once all copies are done.
            mListenerDownloads.clear();
            File tmpFile = new File(tmpPath);

            if (!tmpFile.delete())
            {
                Log.error("Couldn't remove downloaded file: " + tmpPath);
            }
        });
    }

    @Override
    public void onFailedDownload(IFileDownload ignored, int statusCode, Exception e)
    {
        if (mListener != null && mListener.get() != null)
        {
            mListener.get().onFailedDownload(this, e);
        }

        for (DeduplicatedFileDownload listener : listeners())
        {
            if (!listener.isCancelled() && listener.mListener != null)
            {
                listener.mListener.onFailedDownload(listener, statusCode, e);
            }
        }

        // Cleared after a failure as well, so any later callback from this download reaches no
        // listeners.
        mListenerDownloads.clear();
    }
}
