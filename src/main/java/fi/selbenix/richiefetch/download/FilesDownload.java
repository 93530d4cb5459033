/*
 * Downloads a manifest's file list as one unit. start asks the factory for one download per file
 * and registers each in three maps, and only then starts them all with this object as listener.
 * Per-file callbacks are mapped back to their manifest file, folded into an aggregate progress
 * figure and forwarded to a single FilesDownloadListener. The set succeeds once every file has
 * been removed from mDownloads by its success callback, and the first per-file failure cancels the
 * rest. cancel sets a flag and clears the maps, so later callbacks are dropped.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

public class FilesDownload implements FileDownloadListener
{
    public final List<ManifestFile> mFiles;
    public HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    public HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    /**
     * Keyed by relative path rather than by file, so two manifest entries with the same relative
     * path share one state entry.
     */
    public HashMap<String, FileDownloadState>mDownloadState = new HashMap<>();
    public boolean mIsCancelled = false;

    /**
     * Only positive manifest sizes are summed, so files with zero or negative size add received
     * bytes but no expected bytes, and progress can exceed this total.
     */
    public long mTotalbytesExpected = 0;

    public FilesDownloadListener mListener;
    public final FileDownloadFactory mDownloadFactory;

    private final static int DOWNLOAD_STATE_PENDING = 0;
    private final static int DOWNLOAD_STATE_STARTED = 1;
    private final static int DOWNLOAD_STATE_ENDED = 2;


    public interface FileDownloadFactory
    {
        IFileDownload downloadForFile(ManifestFile file);
    }

    public FilesDownload (List<ManifestFile> files, FileDownloadFactory downloadFactory)
    {
        super();

        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    public interface FilesDownloadListener
    {
        void onDownloadProgress(FilesDownload downloader, long totalBytesReceived, long totalBytesExpected);

        void onFileCompleteDownload(FilesDownload manifestFileDownloader, ManifestFile file, String destinationPath);
        void onFilesDownloadSuccess(FilesDownload manifestFileDownloader);
        void onFilesDownloadFailed(FilesDownload manifestFileDownloader, Exception e);
    }


    /**
     * Only the per-file downloads are cancelled; unlike cancel, this leaves the maps and the
     * cancelled flag as they are.
     */
    private void failed (Exception e)
    {
        cancelAllDownloads();

        if (mListener != null)
        {
            mListener.onFilesDownloadFailed(this, e);
        }
    }

    public void cancel ()
    {
        mIsCancelled = true;
        cancelAllDownloads();

        mFilesLookup.clear();
        mDownloads.clear();
        mDownloadState.clear();
    }


    private void cancelAllDownloads ()
    {
        for (IFileDownload download : mDownloads.values())
        {
            if (download == null)
            {
                continue;
            }

            download.cancel();
        }
    }

    private void notifyProgress ()
    {
        long totalBytesReceived = 0;

        // Example: take files of 100 and 300 bytes. While the second is still pending nothing is
        // reported; once it starts, with the first at 50 bytes, the listener gets 50 of 400.
        for(FileDownloadState downloadState : mDownloadState.values())
        {
            // Aggregate progress is withheld until every file has at least started.
            if (downloadState.downloadState == DOWNLOAD_STATE_PENDING)
            {
                return;
            }
            totalBytesReceived += downloadState.totalBytesReceived;
        }

        if (mListener != null)
        {
            mListener.onDownloadProgress(this, totalBytesReceived, mTotalbytesExpected);
        }
    }

    /**
     * With an empty file list, start calls this directly, so success is reported at once.
     */
    private void checkForSuccess ()
    {
        if (mDownloads.size() > 0)
        {
            return;
        }

        if (mListener != null)
        {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    public void start(FilesDownloadListener listener)
    {
        mListener = listener;
        mTotalbytesExpected = 0;

        for (ManifestFile file : mFiles)
        {
            IFileDownload download = mDownloadFactory.downloadForFile(file);
            if (download == null)
            {
                // Downloads created earlier in this loop have not been started yet; failed cancels
                // them and reports a null exception.
                failed(null);
                return;
            }

            mDownloads.put(file, download);
            mFilesLookup.put(download, file);

            FileDownloadState downloadState = new FileDownloadState();
            downloadState.downloadState = DOWNLOAD_STATE_PENDING;
            mDownloadState.put(file.getRelativePath(), downloadState);

            if (file.getSize() > 0)
            {
                mTotalbytesExpected += file.getSize();
            }
        }

        // Starting happens in a second pass, so a null from the factory fails the set before any
        // download has begun.
        for (ManifestFile file : mFiles)
        {
            mDownloads.get(file).start(this);
        }

        if (mFiles.isEmpty())
        {
            checkForSuccess();
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected)
    {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            return;
        }

        // Stores the latest cumulative count for this file, replacing the old value rather than
        // adding to it.
        mDownloadState.get(file.getRelativePath()).totalBytesReceived = totalBytesReceived;
        notifyProgress();
    }

    @Override
    public void onFailedDownload(IFileDownload download, int status, Exception e)
    {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(download);

        if (file == null)
        {
            return;
        }

        // One failed file fails the whole set.
        mDownloadState.get(file.getRelativePath()).downloadState = DOWNLOAD_STATE_ENDED;
        failed(e);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String destinationPath, int status)
    {
        if (mIsCancelled) {
            return;
        }

        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            return;
        }

        FileDownloadState downloadState = mDownloadState.get(file.getRelativePath());
        // A file that finished without reporting any progress is credited with its manifest size,
        // so the aggregate still reaches the expected total.
        if (downloadState.totalBytesReceived == 0 && file.getSize() > 0)
        {
            downloadState.totalBytesReceived = file.getSize();
        }
        downloadState.downloadState = DOWNLOAD_STATE_ENDED;
        // checkForSuccess counts what is left in mDownloads, so this removal must come before that
        // call.
        mDownloads.remove(file);

        notifyProgress();

        if (mListener != null)
        {
            mListener.onFileCompleteDownload(this, file, destinationPath);
        }

        checkForSuccess();
    }

    @Override
    public void onStart(IFileDownload download)
    {
        // There is no cancelled check here; after cancel the lookup map is empty, so a late start
        // callback returns at the null check.
        ManifestFile file = mFilesLookup.get(download);
        if (file == null)
        {
            return;
        }

        mDownloadState.get(file.getRelativePath()).downloadState = DOWNLOAD_STATE_STARTED;
        notifyProgress();
    }
}
