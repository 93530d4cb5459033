/*
 * Turns a manifest into a running FilesDownload. Each manifest file is mapped to a per-file
 * download whose target is its relative path under the session's destination directory, and the
 * whole set is started at once. Every per-file download shares the factory and priority flag given
 * at construction.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;

public class DownloadSession implements IFilesDownloadFactory
{
    public final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    public final String mDestinationDir;
    public final Boolean mPrioritized;

    public DownloadSession(IManifestFileDownloadFactory manifestFileDownloadFactory, String destinationDir, boolean prioritized)
    {
        super();

        mManifestFileDownloadFactory = manifestFileDownloadFactory;
        mDestinationDir = destinationDir;
        mPrioritized = prioritized;
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener)
    {
        // Returning null rejects the file, and FilesDownload.start then fails the whole set with a
        // null exception.
        FilesDownload.FileDownloadFactory downloadFactory = file -> {
            File destinationFile = new File(mDestinationDir, file.getRelativePath());
            try
            {
                // Containment compares canonical paths, so ".." and symlinks are resolved first.
                // With base /data/d, the relative path "../x" gives /data/x, which lacks the
                // prefix "/data/d/" and is rejected.
                if (!isInsideDirectory(new File(mDestinationDir, ""), destinationFile))
                {
                    return null;
                }
            }
            catch (IOException e)
            {
                // A path that cannot be canonicalized is rejected the same way as one outside the
                // directory.
                return null;
            }
            String absoluteFilePath = destinationFile.getAbsolutePath();
            return mManifestFileDownloadFactory.getFileDownload(file.getRemoteUrl(),
                file.getHashId(), file.getSize(), absoluteFilePath, mPrioritized);
        };

        FilesDownload downloader = new FilesDownload(manifest.getFiles(), downloadFactory);
        downloader.start(listener);
        return downloader;
    }

    private static boolean isInsideDirectory(File base, File target) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/dd does not match base
        // /data/d, and so that the base itself does not count as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}
