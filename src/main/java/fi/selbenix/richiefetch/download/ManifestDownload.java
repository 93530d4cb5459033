/*
 * Supplies a manifest to a Completion. On the filesystem executor it first tries the manifest
 * persisted at the destination path, and only if none parses does it start the manifest file
 * download from the callback queue. A finished download is read back from disk, deleted, parsed
 * against a base URI derived from the manifest URL and written to persistence, and the result is
 * posted to the callback queue. Each failure along the way is reported as a null manifest with
 * false.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

public class ManifestDownload implements FileDownloadListener, ManifestProvider
{
    public final String mManifestUrl;
    public final String mDestinationPath;
    public Completion mCompletion;
    public final IFileDownload mManifestFileDownload;
    public final Executor mFileSystemExecutor;
    public final RunnableQueue mCallbackQueue;

    public ManifestDownload(IFileDownload manifestFileDownload, String manifestUrl, String destinationPath,
                            Executor fileSystemExecutor, RunnableQueue callbackQueue)
    {
        super();

        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Once set, start is ignored; cancel also stops the file download.
     */
    public boolean mCanceled = false;

    @Override
    public void cancel()
    {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    private void onFail ()
    {
        if (mCompletion == null)
        {
            return;
        }
        // Posting keeps completion calls on the callback queue whichever executor the failure
        // happens on.
        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess (Manifest manifest)
    {
        if (mCompletion == null)
        {
            return;
        }
        mCallbackQueue.post(() -> mCompletion.onComplete(manifest, true));
    }


    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected)
    {

    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception e)
    {
        // Unlike onFail and onSuccess, this reports on whatever thread delivers the failure
        // callback.
        if (mCompletion != null)
        {
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String destinationPath, int statusCode)
    {
        mFileSystemExecutor.execute(() ->
        {
            File file = new File(destinationPath);
            String manifestData = Helpers.loadStringFromDisk(file);

            // Check for empty data
            if (manifestData == null || manifestData.isEmpty())
            {
                // The temporary file is not deleted on this path, because the delete below has not
                // run yet.
                onFail();
                return;
            }

            if (!file.delete())
            {
                Log.error("Failed deleting temporal file at path: " + destinationPath);
            }

            try
            {
                URI uri = new URI(mManifestUrl);
                // The base is the manifest's directory. A URL path /a/b/m.json resolves "." to
                // /a/b/, while a path that ends in a slash, such as /a/b/, resolves ".." to /a/.
                String baseManifestUri = (uri.getPath().endsWith("/") ? uri.resolve("..") : uri.resolve(".")).toString();

                // Make sure we can parse it
                Manifest newManifest = ManifestParser.parseManifest(manifestData, baseManifestUri);

                if (newManifest == null)
                {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }

                // Store manifest into disk
                if (!ManifestPersistence.writeManifestData(manifestData, baseManifestUri, mDestinationPath))
                {
                    // Persisting is required for success; it writes to the same destination path
                    // that checkForExistingDownloadedManifest reads on a later start.
                    onFail();
                    return;
                }

                onSuccess(newManifest);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                onFail();
            }
        });
    }

    @Override
    public void onStart(IFileDownload download)
    {
    }

    private void checkForExistingDownloadedManifest ()
    {
        mFileSystemExecutor.execute(() ->
        {
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null)
            {
                // Starting the download is posted back to the callback queue rather than run on
                // the filesystem executor.
                mCallbackQueue.post(() -> mManifestFileDownload.start(ManifestDownload.this));
            }
            else
            {
                onSuccess(manifest);
            }
        });
    }

    @Override
    public void start(Completion completion)
    {
        if (mCanceled)
        {
            return;
        }

        // Stored before any check, so both the cached path and the downloaded path report to this
        // completion; a second start replaces it.
        mCompletion = completion;

        // Check that we aren't already downloaded
        mFileSystemExecutor.execute(() -> checkForExistingDownloadedManifest());
    }
}
