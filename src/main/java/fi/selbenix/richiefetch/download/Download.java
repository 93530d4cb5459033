/*
 * Coordinates one manifest download. A ManifestProvider supplies the manifest, then the files
 * download factory starts a FilesDownload for it with this object as listener. Progress, per-file
 * completion, success and failure are relayed to the DownloadDelegate given to start. The
 * completion callback runs on success, failure and cancel, so the owner can track active
 * downloads.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

/**
 * Main class for downloading files. This class needs to be started, with a custom DownloadDelegate to communicate with it.
 * This class wraps a ManifestProvider, which provides the Manifest to be downloaded, and hands it over to
 * IFilesDownloadFactory.
 */
public class Download implements FilesDownload.FilesDownloadListener {
    /**
     * Receives overall progress, each file's relative path as it completes, and the final outcome.
     */
    public interface DownloadDelegate {
        void onDownloadProgress(Download handle, long totalReceivedBytes, long totalExpectedBytes);
        void onDownloadSuccess(Download handle);
        void onDownloadFail(Download handle, Exception error);

        void onFileDownloadedToRelativePath(Download handle, String relativePath);
    }

    public final ManifestProvider mManifestProvider;

    public final IFilesDownloadFactory mFilesDownloadFactory;
    public FilesDownload mFilesDownload;
    public DownloadDelegate mDownloadDelegate;
    /**
     * Invoked when the download succeeds, fails or is cancelled.
     */
    public final CompletionInterface mCompletion;
    public interface CompletionInterface {
        void onComplete();
    }

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionInterface completion) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    public void start(DownloadDelegate delegate) {
        mDownloadDelegate = delegate;
        mManifestProvider.start((manifest, success) -> {
            // Only a null manifest counts as failure here. The success flag is not checked, and
            // the delegate receives a null error.
            if (manifest == null) {
                mDownloadDelegate.onDownloadFail(this, null);
                return;
            }
            // The delegate first hears zero received bytes out of the estimated total, before any
            // file transfer starts.
            notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
            mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, this);
        });
    }

    /**
     * The completion callback runs before the provider and files download are cancelled. The files
     * download exists only after the manifest has arrived.
     */
    public void cancel() {
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    @Override
    public void onFileCompleteDownload(FilesDownload download, ManifestFile file, String relativePath) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, relativePath);
        }
    }

    @Override
    public void onDownloadProgress(FilesDownload download, long receivedTotalBytes, long expectedTotalBytes) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadProgress(this, receivedTotalBytes, expectedTotalBytes);
        }
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload download) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload download, Exception error) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, error);
        }
    }

    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> files) {
        if (mDownloadDelegate != null) {
            long totalEstimatedSize = 0;
            for (ManifestFile file : files) {
                // Files with zero or negative size are left out of the total; for example, sizes
                // 100, 0 and -1 give 100.
                if (file.getSize() > 0) {
                    totalEstimatedSize += file.getSize();
                }
            }

            mDownloadDelegate.onDownloadProgress(this, 0, totalEstimatedSize);
        }
    }
}
