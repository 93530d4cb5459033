/*
 * Like a plain download factory, but each file also carries its hash, an estimated size and a top
 * flag.
 */
package fi.selbenix.richiefetch.download;

/**
 * Makes a download of one manifest file, known by its content hash, into a local path.
 */
public interface IManifestFileDownloadFactory
{
    IFileDownload getFileDownload(String url, String hashId, long estimatedSize, String destinationPath, boolean isConsideredTop);
}
