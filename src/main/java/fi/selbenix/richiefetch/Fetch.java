package fi.selbenix.richiefetch;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Manages downloading the files listed in Manifests onto disk.
 * Files are deduplicated by hash id, reused from disk when already present, and downloaded otherwise.
 * Temporary and partially downloaded data is removed some time after the last running download completes.
 */
public class Fetch {
    public final File mBaseDir;
    public final File mTempDir;
    public final IAppdataNetworking mAppdataNetworking;
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;
    public final RunnableQueue mBackgroundQueue;
    public final RunnableQueue mCleanUpQueue;

    public ManifestRegistry mRegistry;
    public File mDownloadedFilesDir;
    public File mPartialDownloadDir;
    public IManifestFileDownloadFactory mDeduplicationDownloader;
    public IFileDownloadFactory mFileDownloadFactory;
    public final List<UUID> mDownloadTokens = new ArrayList<>();

    /**
     * Base constructor for Fetch.
     * @param baseDirectory Base directory for the Fetch to operate.
     * @param tempDirectory Custom temporary directory.
     * @param appdataNetworking Networking used for the downloads.
     */
    public Fetch(final File baseDirectory, final File tempDirectory, final IAppdataNetworking appdataNetworking) {
        // Base directory must be set before initRegistry, which reads mBaseDir to locate the
        // registry store.
        mBaseDir = baseDirectory;
        mTempDir = tempDirectory;
        // Runs before the final fields below are assigned, so it must only depend on mBaseDir.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();

        // Folders must exist as fields before initDownloaders, whose factories capture
        // mPartialDownloadDir and mDownloadedFilesDir.
        initFolders();
        initDownloaders();
    }

    /**
     * Custom constructor for Fetch.
     * @param baseDirectory Base directory for the Fetch to operate.
     * @param tempDirectory Custom temporary directory.
     * @param appdataNetworking Networking used for the downloads.
     */
    public Fetch(final File baseDirectory, final File tempDirectory, final IAppdataNetworking appdataNetworking, final Executor fileSystemExecutor, final RunnableQueue callbackQueue, final RunnableQueue backgroundQueue, final RunnableQueue cleanupQueue, final IFileDownloadFactory fileDownloadFactory) {
        // Same ordering rules as the base constructor: base directory, then registry, then
        // folders, then downloaders.
        mBaseDir = baseDirectory;
        mTempDir = tempDirectory;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanupQueue;
        // Must be assigned before initDownloaders, which reads it through getFileDownloadFactory;
        // null falls back to the default factory.
        mFileDownloadFactory = fileDownloadFactory;

        initFolders();
        initDownloaders();
    }

    /**
     * Builds the chain from outermost to innermost: per-request temp file, then deduplication by
     * hash id, then reuse of a copy already on disk, then network download into a partial file
     * named by hash id.
     */
    private void initDownloaders() {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

        IManifestFileDownloadFactory manifestFileDownloadFactory = (url, hashid, size, destinationPath, isConsideredTop) -> {
            // Partial files are keyed by hash id, so two downloads of the same blob share one
            // partial path; deduplication upstream keeps them from running together.
            File temporaryDownloadedPath = new File(mPartialDownloadDir, hashid);
            ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(url, temporaryDownloadedPath.getAbsolutePath(), isConsideredTop);
            return new ManifestFileDownload(destinationPath, temporaryDownloadedPath.getAbsolutePath(), size, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };

        manifestFileDownloadFactory = new DiskCheckingFileDownloadFactory(
                manifestFileDownloadFactory,
                mRegistry,
                mFileSystemExecutor,
                mCallbackQueue
        );

        DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(
                manifestFileDownloadFactory,
                mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor,
                mCallbackQueue
        );

         // Each request gets its own random temp path, so several manifests asking for the same
         // hash id never write the same temporary file.
         mDeduplicationDownloader = (url, hashId, estimatedSize, fallbackPath, isConsideredTop) -> {
            File randomPartialDownloadPath = new File(mTempDir, UUID.randomUUID().toString());
            ManifestFileDownload.DownloadFactory downloaderFactory = () -> deduplicationDownloader.getFileDownload(url, hashId, estimatedSize, randomPartialDownloadPath.getAbsolutePath(), isConsideredTop);
            return new ManifestFileDownload(fallbackPath, randomPartialDownloadPath.getAbsolutePath(), estimatedSize, downloaderFactory, mFileSystemExecutor, mCallbackQueue);
         };
    }

    /**
     * Called once per constructor and again for each URL-based manifest download, so with no
     * injected factory a new FileDownloadFactory is created each time.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        } else {
            return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
        }
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        // Registry lives at <base>/Registry.store and stores paths relative to the base directory.
        AtomicFileDataStore registryDataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        String baseDirectoryPath = mBaseDir.getAbsolutePath();
        RelativePathFactory relativePathFactory = new RelativePathFactory(baseDirectoryPath);
        mRegistry = new ManifestRegistry(registryDataStore, relativePathFactory);
    }

    /**
     * Downloads all the Files associated with a given Manifest into a folder, and tracks the download tied to the returned Download.
     * @param manifest Manifest to download files from.
     * @param relativeFolder Folder where to download the files.
     * @param downloadDelegate DownloadDelegate to communicate any events from the download.
     * @param isConsideredTop Whether this download is urgent or not.
     * @return Download tied to the download. This also controls the download.
     */
    public Download startDownloadingManifest(final Manifest manifest, final String relativeFolder, final Download.DownloadDelegate downloadDelegate, final boolean isConsideredTop) {
        // Registration is skipped when cancel arrives before start, so a cancelled download never
        // adds an ephemeral manifest.
        ManifestProvider manifestProvider = new ManifestDelegateProvider(
                new ManifestDelegateProvider.Delegate() {
                    public boolean mCancelled = false;

                    @Override
                    public void cancel() {
                        mCancelled = true;
                    }

                    @Override
                    public void start(ManifestProvider.Completion completion) {
                        if (mCancelled) {
                            return;
                        }
                        // Registers before reporting completion, so the files download that
                        // follows can already find this manifest's paths in the registry.
                        mRegistry.registerEphemeralManifest(manifest, relativeFolder);
                        completion.onComplete(manifest, true);
                    }
                }
        );
        return startDownload(manifestProvider, relativeFolder, downloadDelegate, isConsideredTop);
    }

    public Download startDownloadingManifest(final Manifest manifest, final String relativeFolder, final Download.DownloadDelegate downloadDelegate) {
        return startDownloadingManifest(manifest, relativeFolder, downloadDelegate, false);
    }

    /**
     * Downloads a Manifest from a source URL to be saved at the given path, then downloads the files specified in the Manifest into a folder, and tracks the download tied to a returned Download.
     * @param sourceURL URL to download the Manifest from.
     * @param manifestPath Path where the Manifest needs to be saved.
     * @param relativeFolder Folder to download the files from the Manifest in.
     * @param downloadDelegate  DownloadDelegate to communicate with events from the download.
     * @param isConsideredTop Whether this download is urgent or not.
     * @return Download tied to the download, or null if no file download could be created. This also controls the download.
     */
    public Download startDownloadingManifest(
            String sourceURL,
            String manifestPath,
            String relativeFolder,
            Download.DownloadDelegate downloadDelegate,
            boolean isConsideredTop
    ) {

        // The manifest itself goes to a random file in the temp directory; that directory is
        // emptied by the delayed clean-up.
        IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(
                sourceURL,
                new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(),
                isConsideredTop
        );
        // A null file download means no Download is started and no token is added, so clean-up
        // scheduling is unaffected.
        if (fileDownload == null) {
            return null;
        }

        ManifestDownload manifestDownload = new ManifestDownload(
                fileDownload, sourceURL, manifestPath, mFileSystemExecutor, mCallbackQueue
        );

        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }
            @Override
            public void start(Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    // Only a successfully downloaded manifest is registered; the completion is
                    // forwarded on both success and failure.
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestPath, relativeFolder);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        };
        return startDownload(manifestProvider, relativeFolder, downloadDelegate, isConsideredTop);
    }

    public Download startDownloadingManifest(
            String sourceURL, String manifestPath, String relativeFolder, Download.DownloadDelegate downloadDelegate
    ) {
        return startDownloadingManifest(sourceURL, manifestPath, relativeFolder, downloadDelegate, false);
    }

    /**
     * Deletes the content of the given folder synchronously, logging entries that could not be deleted.
     */
    public static void deleteFolderContent(File folder) {
        // Does nothing for a missing path or a plain file.
        if (folder.isDirectory()) {
            // listFiles returns null if the directory cannot be read, which would throw here.
            for (File file : folder.listFiles()) {
                boolean result = file.isDirectory() ?
                        Helpers.deleteDirectory(file) :
                        file.delete();
                if (!result) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            }
        }
    }

    private void onCompleteDownload(UUID token) {
        // Removing an unknown token is harmless; a Download that completes more than once only
        // triggers another check.
        mDownloadTokens.remove(token);
        // Clean-up is scheduled only when no downloads are tracked, and is skipped if a download
        // is tracked again when it runs.
        if (mDownloadTokens.isEmpty()) {
            // Schedule clean up
            mCleanUpQueue.postDelayed(10 * 60 * 1000, () -> {
                        // Deletion runs on the file-system executor, so it is ordered after file
                        // work already queued there.
                        mFileSystemExecutor.execute(() -> {
                            if (!mDownloadTokens.isEmpty()) {
                                return;
                            }
                            deleteFolderContent(mTempDir);
                            deleteFolderContent(mPartialDownloadDir);
                        });
                    });
            
        }
    }

    private Download startDownload(final ManifestProvider manifestProvider, final String relativeFolder, final Download.DownloadDelegate downloadDelegate, final boolean isConsideredTop) {
        DownloadSession filesDownloadFactory = new DownloadSession(
                mDeduplicationDownloader,
                relativeFolder,
                isConsideredTop
        );
        UUID token = UUID.randomUUID();
        // The token must be added before start, since start may complete synchronously and remove
        // it.
        mDownloadTokens.add(token);
        Download downloadHandle = new Download(
                manifestProvider,
                filesDownloadFactory,
                () -> {
                    onCompleteDownload(token);
                }
        );
        downloadHandle.start(downloadDelegate);
        return downloadHandle;
    }
}
