/*
 * Holds the services shared by issue loading, namely rule engine, ad manager, download queue and
 * file-system executor, and passes them into each new IssueLoadContext together with the per-issue
 * arguments of createIssueLoadContext.
 */
package fi.selbenix.maggio.reader.loading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Factory for loading related objects.
 */
public class Factory {
    @NonNull public RuleEngine mRuleEngine;
    @NonNull public AdManager mAdManager;
    @NonNull public IUrlDownloadQueue mDownloadQueue;
    @NonNull public Executor mFileSystemExecutor;

    /**
     * The arguments are stored as given, so every context made by this factory shares the same
     * instances.
     */
    public Factory(RuleEngine ruleEngine, AdManager adManager, IUrlDownloadQueue downloadQueue, Executor fileSystemExecutor)
    {
        mRuleEngine = ruleEngine;
        mAdManager = adManager;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
    }

    public
    @Nullable
    IssueLoadContext createIssueLoadContext(@NonNull String issueID,
                                            @NonNull URL url,
                                            long fileSize,
                                            int fileHash,
                                            boolean canBeDownloaded,
                                            URL secondaryUrl,
                                            long secondaryFileSize,
                                            int secondaryFileHash,
                                            boolean secondaryCanBeDownloaded,
                                            @NonNull File archiveFile,
                                            @NonNull File extractionDirectory,
                                            @NonNull File bitmapCacheDirectory,
                                            @NonNull File textCacheDirectory,
                                            @NonNull File contentDataFile,
                                            @NonNull CommonBitmapManagerInfoLoadListener listener) {
        try {
            // The primary and the secondary source each bring a URL, a size, a hash and a flag
            // telling whether it may be downloaded; the rest are local files and directories for
            // the archive, its extracted content and caches.
            return new IssueLoadContext(mRuleEngine,
                    mAdManager,
                    issueID,
                    url,
                    fileSize,
                    fileHash,
                    canBeDownloaded,
                    secondaryUrl,
                    secondaryFileSize,
                    secondaryFileHash,
                    secondaryCanBeDownloaded,
                    archiveFile,
                    extractionDirectory,
                    bitmapCacheDirectory,
                    textCacheDirectory,
                    contentDataFile,
                    mDownloadQueue,
                    mFileSystemExecutor,
                    listener);
        }
        catch (Exception e) {
            // Any exception thrown while building the context is logged and becomes a null return,
            // so callers must check for null.
            Log.error(e);
            return null;
        }
    }
}
