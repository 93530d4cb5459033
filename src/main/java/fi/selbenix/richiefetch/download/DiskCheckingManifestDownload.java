/*
 * Completes a file download by copying an existing file from disk when possible, and otherwise
 * runs a fallback download. Start searches the candidate paths on the file-system executor. Then,
 * on the callback queue, it either reports success with the destination path or starts the
 * fallback with the same listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {
    public boolean mIsCancelled = false;
    public final List<String> mPotentialPaths;
    public final String mDestinationPath;
    public final IFileDownload mFallbackDownload;
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;

    public DiskCheckingManifestDownload(
            List<String> potentialPaths,
            String destinationPath,
            IFileDownload fallbackDownload,
            Executor fileSystemExecutor,
            RunnableQueue callbackQueue
    ) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Returns true at the first candidate that exists, is a regular file and copies successfully.
     * A failed copy moves on to the next path. Cancellation ends the search with false, and an
     * empty list also gives false.
     */
    private boolean findAndCopyFile() {
        for (String path : mPotentialPaths) {
            if (mIsCancelled) {
                return false;
            }
            File file = new File(path);
            if (file.exists() && !file.isDirectory()) {
                if (Helpers.copyFile(new File(path), new File(mDestinationPath))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> {
            boolean didComplete = findAndCopyFile();
            if (didComplete) {
                mCallbackQueue.post(() -> {
                    // Zero goes in the status-code position because no HTTP request was made.
                    listener.onSucceedDownloadToPath(this, mDestinationPath, 0);
                });
            } else {
                mCallbackQueue.post(() -> {
                    // Cancellation also leads here, after cancel has already been passed to the
                    // fallback.
                    mFallbackDownload.start(listener);
                });
            }
        });
    }
}
