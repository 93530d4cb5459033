/*
 * Decorates another factory: each download it returns is wrapped in a
 * DiskCheckingManifestDownload. That wrapper first tries to copy the file from paths where the
 * same hash id may already be stored, and falls back to the inner factory's download otherwise.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.HashIdPathProvider;

import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    public final IManifestFileDownloadFactory mFileDownloadFactory;
    public final HashIdPathProvider mPathProvider;
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(
            IManifestFileDownloadFactory factory, HashIdPathProvider pathProvider, Executor fileSystemExecutor, RunnableQueue callbackQueue
    ) {
        mFileDownloadFactory = factory;
        mPathProvider = pathProvider;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long estimatedSize, String destinationPath, boolean isConsideredTop) {
        List<String> potentialPaths = mPathProvider.potentialPathsForHashId(hashId);
        // The fallback download is always created here, even when a copy from disk later makes it
        // unneeded. It is only started if no copy succeeds.
        IFileDownload fallbackDownload = mFileDownloadFactory.getFileDownload(url, hashId, estimatedSize, destinationPath, isConsideredTop);
        return new DiskCheckingManifestDownload(
                potentialPaths,
                destinationPath,
                fallbackDownload,
                mFileSystemExecutor,
                mCallbackQueue
        );
    }
}
