/*
 * Shares one underlying download among all requests for the same hash id. Each call returns a new
 * DeduplicatedFileDownload holder and adds it to a MultilistenerDownload kept per hash id. The
 * first holder to start creates the real download from the wrapped factory, aimed at the hash id's
 * file in the download directory, and starts it with the shared MultilistenerDownload as its
 * listener. Cancelling holders detaches them, and the real download is cancelled once none remain.
 * Success or failure clears the map entry, so a later request for that hash id builds a new shared
 * download.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * DeduplicationDownloader avoids downloading the same blob multiple times.
 * It is capable of attaching the download to a single file and de-multiplex the download to multiple listeners.
 * Note: Registering and matching the hashId is not handled in this downloader.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory, MultilistenerDownload.RichieFetchMultilistenerDownloadListener {
    /**
     * Finished entries are set to null rather than removed, so get returns null and the next
     * request creates a new shared download.
     */
    public final HashMap<String, MultilistenerDownload> mDownloadsByHashId = new HashMap<String, MultilistenerDownload>();
    public final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    public final String mDownloadDir;
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;

    public DeduplicationDownloader(IManifestFileDownloadFactory factory, String downloadDir, Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mManifestFileDownloadFactory = factory;
        mDownloadDir = downloadDir;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String srcURL, String hashId, long estimatedSize, String fallbackPath, boolean isConsideredTop) {
        // The real file is stored under the hash id in the download directory, while the holder
        // reports the caller's fallback path.
        String destinationPath = new File(mDownloadDir, hashId).getAbsolutePath();
        MultilistenerDownload foundDownload = mDownloadsByHashId.get(hashId);
        if (foundDownload == null) {
            foundDownload = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
            mDownloadsByHashId.put(hashId, foundDownload);
            foundDownload.setListener(this);
            foundDownload.hashId = hashId;
        }
        final MultilistenerDownload download = foundDownload;

        // Create holder
        final DeduplicatedFileDownload listenerDownload = new DeduplicatedFileDownload(fallbackPath);
        listenerDownload.setStartFunction((FileDownloadListener listener) -> {
            // Only the first start among holders sharing this download creates and starts the real
            // download. Later starts do nothing here.
            if (download.isStarted) {
                return;
            }
            download.isStarted = true;
            download.download = (mManifestFileDownloadFactory.getFileDownload(
                    srcURL, hashId, estimatedSize, destinationPath, isConsideredTop
            ));
            download.download.start(download);
        });

        // When the last holder detaches, the real download is cancelled and the entry is cleared.
        // The identity check stops this from dropping a newer shared download registered for the
        // same hash id.
        listenerDownload.setCancelFunction((DeduplicatedFileDownload holder) -> {
            download.removeListenerDownload(holder);
            if (download.numListeners() == 0) {
                if (download.download != null) {
                    download.download.cancel();
                    download.download = null;
                }
                if (mDownloadsByHashId.get(hashId) == download) {
                    mDownloadsByHashId.put(hashId, null);
                }
            }
        });
        download.addListenerDownload(listenerDownload);
        return listenerDownload;
    }

    @Override
    public void onFailedDownload(MultilistenerDownload download, Exception error) {
        // Clears the entry so that later requests for this hash id start fresh instead of joining
        // a finished download.
        mDownloadsByHashId.put(download.hashId, null);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload download, String relativePath) {
        mDownloadsByHashId.put(download.hashId, null);
    }
}
